/*
 * Merges PDF files from each subdirectory of a parent directory into one output PDF, driven by
 * command-line arguments. Parameter.from turns the arguments into a directory, an output file and
 * an ordered list of Part entries, and main hands them to run. For each subdirectory in name
 * order, run walks the parts in argument order and queues one source file per part: a fixed path
 * for Always parts, or a same-named file inside that subdirectory for IfExists parts. After every
 * subdirectory is visited, PDFMergerUtility writes all queued sources to the output in the order
 * they were queued.
 */
package jp.bellevex.specialist.tool.office.pdf.merge;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * エントリポイント。
 * <ul>
 * <li>Parameterクラスでコンストラクタの引数をカプセル化（メインメソッドからの受け入れ用）
 * <li>実際の処理は#runメソッドに記述
 * </ul>
 */
public class Program implements Runnable {

    /**
     * 追加PDFの種類。
     */
    public enum Include {
        /**
         * 常に追加する。
         */
        Always,
        /**
         * ファイルが存在する場合のみ追加する。
         */
        IfExists;
    }
    /**
     * 追加PDF。
     */
    public static class Part {

        /**
         * 追加PDFの種類。
         */
        private final Include include;
        /**
         * 追加PDFの内容。
         * <ul>
         * <li>種類が{@code Include#Always}の場合は実ファイルのパス名
         * <li>種類が{@code Include#IfExists}の場合は実ファイルの名前
         * </ul>
         */
        private final String content;

        /**
         * コンストラクタ。
         * @param include 追加PDFの種類
         * @param content 追加PDFの内容
         */
        public Part(Include include, String content) {
            this.include = include;
            this.content = content;
        }

        @Override
        public String toString() {
            // Builds a label such as "body.pdf (IfExists)" for Parameter's printout.
            StringBuilder sb = new StringBuilder();
            sb.append(getContent());
            sb.append(" (").append(getInclude()).append(')');
            return sb.toString();
        }

        /**
         * 追加PDFの種類を返す。
         * @return 追加PDFの種類
         */
        public Include getInclude() {
            return include;
        }

        /**
         * 追加PDFの内容を返す。
         * @return 追加PDFの内容
         */
        public String getContent() {
            return content;
        }
    }
    /**
     * パラメータ。
     */
    public static class Parameter {

        /**
         * 対象ディレクトリ。
         */
        private final File directory;
        /**
         * 出力先PDFファイル。
         */
        private final File output;
        /**
         * 追加PDF。
         */
        private final List<Part> parts;

        /**
         * コンストラクタ。
         * @param directory 対象ディレクトリ
         * @param output 出力先PDFファイル
         * @param parts 追加PDF
         */
        public Parameter(File directory, File output, Part... parts) {
            this.directory = directory;
            this.output = output;
            // Arrays.asList gives a fixed-size list over the varargs array, and the unmodifiable
            // wrapper makes getParts reject changes.
            this.parts = Collections.unmodifiableList(Arrays.asList(parts));
        }

        @Override
        public String toString() {
            // Starts with Object's class-name-and-hash text, then adds one indented line per field
            // and one per part.
            StringBuilder sb = new StringBuilder(super.toString()).append(System.lineSeparator());

            sb.append("    directory: ").append(getDirectory()).append(System.lineSeparator());
            sb.append("    output: ").append(getOutput()).append(System.lineSeparator());
            sb.append("    parts:").append(System.lineSeparator());
            for (Part part : getParts()) {
                sb.append("        ").append(part).append(System.lineSeparator());
            }
            return sb.toString();
        }

        /**
         * 対象ディレクトリを返す。
         * @return 対象ディレクトリ
         */
        public File getDirectory() {
            return directory;
        }

        /**
         * 出力先PDFファイルを返す。
         * @return 出力先PDFファイル
         */
        public File getOutput() {
            return output;
        }

        /**
         * 追加PDFを返す。
         * @return 追加PDF
         */
        public List<Part> getParts() {
            return parts;
        }

        /**
         * 引数を組み込み変数に設定し、設定した変数を含むインスタンスを構築して返す。
         * @param arguments メインメソッドが引数にしている配列
         * @return パラメータ、指定するべきパラメータが不足している場合は{@code null}。
         */
        public static Parameter from(String... arguments) {
            // Three means directory, output and at least one part; with only two arguments there
            // is nothing to merge, so null is returned.
            int min = 2 + 1;

            if (arguments.length < min) {
                return null;
            }

            // Relative paths resolve against the current working directory, not against each
            // other.
            File directory = new File(arguments[0]).getAbsoluteFile();
            File output = new File(arguments[1]).getAbsoluteFile();

            List<Part> parts = new ArrayList<>();

            for (int i = 2; i < arguments.length; ++ i) {
                final String part = arguments[i];
                // The leading marker picks the kind and is stripped, so "!cover.pdf" becomes an
                // Always part with content "cover.pdf".
                if (part.startsWith("!")) {
                    parts.add(new Part(Include.Always, part.substring(1)));
                } else if (part.startsWith("?")) {
                    parts.add(new Part(Include.IfExists, part.substring(1)));
                } else {
                    // One argument without a marker invalidates the whole call, and main then
                    // prints usage.
                    return null;
                }
            }

            return new Parameter(directory, output, parts.toArray(new Part[parts.size()]));
        }
    }

    /**
     * パラメータ。
     */
    private final Parameter parameter;

    /**
     * 指定した引数を組み込み変数に設定するコンストラクタ。
     * @param parameter パラメータ
     */
    public Program(Parameter parameter) {
        this.parameter = parameter;
    }

    /**
     * パラメータを返す。
     * @return パラメータ
     */
    public Parameter getParameter() {
        return parameter;
    }

    /**
     * {@code MemoryUsageSetting}を返す。
     * @return {@code MemoryUsageSetting}
     */
    protected MemoryUsageSetting memory() {
        // Protected so a subclass can change buffering; run calls it twice, getting a fresh
        // temp-file-only setting each time.
        return MemoryUsageSetting.setupTempFileOnly();
    }

    @Override
    public void run() {
        PDFMergerUtility engine = new PDFMergerUtility();

        {
            // File.list gives null when the path is not a readable directory, which is turned into
            // an exception before any output is written.
            final String[] children = getParameter().getDirectory().list();

            if (children == null) {
                throw new IllegalArgumentException("invalid directory specified");
            }

            // File.list order is unspecified, so names are sorted lexicographically; "10"
            // therefore comes before "2".
            Arrays.sort(children);

            try (PDDocument destination = new PDDocument(memory())) {
                engine.setDestinationFileName(getParameter().getOutput().getAbsolutePath());

                System.out.println("collecting PDF files...");
                for (String child : children) {
                    final File target = new File(getParameter().getDirectory(), child);
                    // Only readable subdirectories contribute; loose files directly in the parent
                    // directory are ignored.
                    if (! target.isDirectory() || ! target.canRead()) {
                        continue;
                    }

                    final Map<String, File> files = new HashMap<String, File>();
                    for (File file : target.listFiles()) {
                        if (! file.isFile() || ! file.canRead()) {
                            continue;
                        }

                        // Names are stored lowercased so IfExists lookups ignore case; if two
                        // files differ only in case, whichever listFiles returns last is kept.
                        files.put(file.getName().toLowerCase(), file);
                    }

                    System.out.print(target.getName());
                    System.out.print(':');
                    // Parts repeat for every subdirectory, so with subdirectories a and b and
                    // arguments "!cover.pdf ?body.pdf" the queue is cover.pdf, a/body.pdf,
                    // cover.pdf, b/body.pdf.
                    for (Part part : getParameter().getParts()) {
                        final File appendTarget;
                        switch (part.getInclude()) {
                        case Always:
                            // Always paths resolve against the working directory, not the
                            // subdirectory, and their existence is not checked here.
                            appendTarget = new File(part.getContent()).getAbsoluteFile();
                            break;
                        case IfExists:
                            // Missing names yield null from the map, which is how an absent
                            // optional file is skipped.
                            appendTarget = files.get(part.getContent().toLowerCase());
                            break;
                        default:
                            // Skips any kind not handled above without printing or queuing
                            // anything.
                            continue;
                        }
                        // Only an IfExists miss reaches here as null; the subdirectory still gets
                        // its name printed with no file after it.
                        if (appendTarget == null) {
                            continue;
                        }
                        System.out.print(' ');
                        System.out.print(appendTarget.getName());
                        // Files are only queued here; nothing is read until mergeDocuments runs
                        // after the loop.
                        engine.addSource(appendTarget);
                    }
                    // Ends one progress line of the form "a: cover.pdf body.pdf".
                    System.out.println();
                }
                System.out.println("writing merged PDF file...");
                // Sources are merged in the order they were added. The setting from memory()
                // decides where the data is buffered; by default it is on disk, not in heap memory.
                engine.mergeDocuments(memory());
            } catch (IOException cause) {
                // run cannot throw checked exceptions, so I/O failures during reading or writing
                // are rethrown unchecked.
                throw new RuntimeException(cause);
            }
        }
    }

    /**
     * 使用方法を出力する。
     * @param output 出力先
     */
    public static void usage(PrintStream output) {

        // Mirrors the marker syntax parsed by Parameter.from.
        output.println("Arguments:");
        output.println("    DIRECTORY OUTPUT PARTS...");
        output.println("Parameters");
        output.println("    DIRECTORY       path to parent directory");
        output.println("    OUTPUT          path to output file");
        output.println("    PARTS           PDF parts");
        output.println("        !PATH_TO_FILE   include file always");
        output.println("        ?FILE_NAME      include file if exists in child directory");
    }
    /**
     * PDFを結合するエントリポイント。
     * @param arguments コマンドライン引数
     */
    public static void main(String... arguments) {
        // Null covers both too few arguments and a part without a "!" or "?" marker.
        Parameter parameter = Parameter.from(arguments);
        if (parameter == null) {
            usage(System.err);
            // Status 1 signals bad arguments; the return only satisfies control flow, since exit
            // does not come back.
            System.exit(1);
            return;
        }
        // Runs synchronously on the main thread, so any exception from run ends the program.
        new Program(parameter).run();
    }
}
