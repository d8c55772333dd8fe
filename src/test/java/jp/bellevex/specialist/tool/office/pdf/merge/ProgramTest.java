/*
 * Tests a command-line PDF merger that walks the child directories of a parent directory and
 * merges selected files into one output PDF. Each input is built as a one-page PDF whose page
 * width marks its source, so the merged page widths show which files were merged and in what
 * order. Some tests start `main` in a child JVM whose working directory is the temp directory,
 * with its stdout and stderr captured to files. Others call `main` or `run` in-process, using
 * absolute paths.
 */
package jp.bellevex.specialist.tool.office.pdf.merge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * {@link Program}のテスト。
 * <p>
 * 各PDFは1ページで、ページの幅で出どころのファイルを示す。
 */
public class ProgramTest {

    /**
     * JUnit gives each test a fresh directory; it is also the child process's working directory,
     * so relative arguments resolve inside it.
     */
    @TempDir
    File work;

    /**
     * 指定した幅の1ページのPDFを作成する。
     */
    private static File pdf(File file, float width) throws IOException {
        // Parents are created because callers pass nested paths such as parent/c/REPORT.PDF.
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(new PDRectangle(width, 100)));
            document.save(file);
        }
        return file;
    }

    /**
     * {@code main}を作業ディレクトリで別プロセスとして起動し、終了コードを返す。
     */
    private int main(String... arguments) throws Exception {
        // The child uses the same java binary and classpath, so it can load Program and PDFBox.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        List<String> command = new ArrayList<>(
                Arrays.asList(java, "-cp", System.getProperty("java.class.path"), Program.class.getName()));
        command.addAll(Arrays.asList(arguments));
        // Redirecting to files truncates them on each start, so lines() sees only the latest run's
        // output.
        Process process = new ProcessBuilder(command).directory(work)
                .redirectOutput(new File(work, "stdout")).redirectError(new File(work, "stderr")).start();
        return process.waitFor();
    }

    private List<String> lines(String name) throws IOException {
        return Files.readAllLines(new File(work, name).toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void mergesPartsOfEachChildDirectoryInSortedOrder() throws Exception {
        File directory = new File(work, "parent");
        pdf(new File(work, "cover.pdf"), 100);
        // Created out of order: c, a, b.
        pdf(new File(directory, "c/REPORT.PDF"), 103);
        pdf(new File(directory, "a/report.pdf"), 101);
        pdf(new File(directory, "b/other.pdf"), 102);
        // This file sits directly in the parent, and width 104 is absent from the expected result,
        // so only child directories contribute pages.
        pdf(new File(directory, "0.pdf"), 104);

        // The expected results show that a "!" file is added for every child directory. A "?" name
        // is added only where that directory has a file matching it without regard to case.
        assertEquals(0, main("parent", "merged.pdf", "!cover.pdf", "?Report.pdf"));

        assertEquals(Arrays.asList("collecting PDF files...", "a: cover.pdf report.pdf", "b: cover.pdf",
                "c: cover.pdf REPORT.PDF", "writing merged PDF file..."), lines("stdout"));
        try (PDDocument merged = PDDocument.load(new File(work, "merged.pdf"))) {
            float[] widths = new float[merged.getNumberOfPages()];
            for (int i = 0; i < widths.length; ++ i) {
                widths[i] = merged.getPage(i).getMediaBox().getWidth();
            }
            // Trace: a gives cover 100 and report 101, b gives cover 100 only, and c gives cover
            // 100 and REPORT 103.
            assertArrayEquals(new float[] { 100, 101, 100, 100, 103 }, widths);
        }
    }

    @Test
    public void runUsesMemorySettingFromOverriddenHook() throws Exception {
        File cover = pdf(new File(work, "cover.pdf"), 100);
        pdf(new File(work, "parent/a/report.pdf"), 101);
        File output = new File(work, "merged.pdf");
        AtomicBoolean asked = new AtomicBoolean();

        // Run in-process with absolute paths, because this JVM's working directory is not the temp
        // directory.
        new Program(Program.Parameter.from(new File(work, "parent").getPath(), output.getPath(),
                "!" + cover.getPath(), "?report.pdf")) {
            @Override
            protected MemoryUsageSetting memory() {
                asked.set(true);
                return MemoryUsageSetting.setupMainMemoryOnly();
            }
        }.run();

        assertTrue(asked.get());
        try (PDDocument merged = PDDocument.load(output)) {
            // Expect two pages: the cover at index 0 and report.pdf (width 101) at index 1.
            assertEquals(2, merged.getNumberOfPages());
            assertEquals(101, merged.getPage(1).getMediaBox().getWidth());
        }
    }

    @Test
    public void printsUsageAndExitsOnWrongCommandLine() throws Exception {
        new File(work, "parent/a").mkdirs();
        pdf(new File(work, "cover.pdf"), 100);

        // The first command line has no file specs; the second has a spec without a "!" or "?"
        // prefix.
        for (String[] arguments : new String[][] { { "parent", "merged.pdf" },
                { "parent", "merged.pdf", "!cover.pdf", "cover.pdf" } }) {
            assertEquals(1, main(arguments));
            assertEquals("Arguments:", lines("stderr").get(0));
            assertTrue(lines("stdout").isEmpty());
            assertFalse(new File(work, "merged.pdf").exists());
        }
    }

    @Test
    public void failsOnBadInput() throws Exception {
        File cover = pdf(new File(work, "cover.pdf"), 100);
        File output = new File(work, "merged.pdf");

        // A regular file passed as the directory must be rejected with this exact message.
        IllegalArgumentException notDirectory = assertThrows(IllegalArgumentException.class,
                () -> Program.main(cover.getPath(), output.getPath(), "!" + cover.getPath()));
        assertEquals("invalid directory specified", notDirectory.getMessage());

        // An empty child directory makes the parent valid. Only then can the missing "!" file
        // surface as an IOException wrapped in a RuntimeException.
        new File(work, "parent/a").mkdirs();
        RuntimeException missing = assertThrows(RuntimeException.class, () -> Program.main(
                new File(work, "parent").getPath(), output.getPath(), "!" + new File(work, "missing.pdf").getPath()));
        assertInstanceOf(IOException.class, missing.getCause());
    }
}
