/*
 * Runs the real viewer window from Main on the JavaFX thread and checks it end to end against a
 * socat pseudo-terminal pair whose device end is served either by the ScannerStandIn program or by
 * the test writing raw bytes itself. Every widget access goes through fx, which runs work on the
 * FX thread and waits for its result. Waits go through waitUntil, or through awaitLine on the
 * queue of lines printed by ScannerStandIn. Each test starts with no saved settings. Cleanup stops
 * a running video before closing the window and killing the processes.
 */
package WelviVio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.Main;
import com.fazecast.jSerialComm.SerialPort;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the real window, as Main builds it, under a display, against the scanner stand-in (or the
 * test itself) on the device end of a socat pseudo-terminal pair.
 */
class VideoJobsTest
{
    /**
     * Symlink that socat creates for the end the viewer opens as its serial port; choosePort looks
     * for this path among the system's ports.
     */
    static final String VIEWER_END = "/dev/ttyScannerTest";
    /**
     * The other end of the pair, opened by ScannerStandIn or by the test when it plays the device.
     */
    static final String DEVICE_END = "/tmp/scannerTestDevice";
    /**
     * The working directory, where the tests expect SettingsData.xml and WelviVioLog.txt to be
     * written.
     */
    static final Path WORK = Paths.get("").toAbsolutePath();
    /**
     * Root for the stubs folder, taken from the basedir system property or else the parent
     * directory.
     */
    static final Path BASE = Paths.get(System.getProperty("basedir", ".."));

    Process socat;
    Process standIn;
    /**
     * Filled by a daemon reader thread with each output line of ScannerStandIn; awaitLine consumes
     * it.
     */
    BlockingQueue<String> standInLines = new LinkedBlockingQueue<>();
    Stage stage;

    @BeforeAll
    static void startFx()
    {
        // Starts the toolkit once for all tests; turning off implicit exit keeps the FX thread
        // alive after a test closes its last window, so the next test can open a new stage.
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void forgetSettings() throws Exception
    {
        // Without this, a port saved by an earlier close would be reopened and the video resumed
        // when the window opens.
        Files.deleteIfExists(WORK.resolve("SettingsData.xml"));
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        if (stage != null && fx(stage::isShowing))
        {
            // Stops a running video first so the abort command is sent and the port is released
            // before the window and processes go away.
            if (fx(() -> button().getText()).equals("Stop Video"))
                fx(() -> { button().fire(); return null; });
            fx(() -> { stage.close(); return null; });
        }
        // ScannerStandIn is destroyed before socat, so it loses its end before the pair vanishes.
        for (Process p : new Process[] { standIn, socat })
            if (p != null)
            {
                p.destroy();
                p.waitFor(5, TimeUnit.SECONDS);
            }
    }

    @Test
    void startShowsTheWindowAndItsSlidersWork() throws Exception
    {
        openWindow();
        assertEquals("Scanner video", fx(stage::getTitle));
        assertEquals(1, fx(() -> stage.getIcons().size()));
        for (String name : new String[] { "brightness", "contrast" })
        {
            Slider slider = node(name + "Slider");
            Label value = node(name + "SliderValue");
            assertEquals("0%", fx(value::getText));
            // A slider value of -40 must show as "-40%" in both the value label and the tooltip;
            // the reset button returns it to "0%".
            fx(() -> { slider.setValue(-40); return null; });
            assertEquals("-40%", fx(value::getText));
            assertEquals("-40%", fx(() -> slider.getTooltip().getText()));
            fx(() -> { ((Button) node(name + "ResetButton")).fire(); return null; });
            assertEquals("0%", fx(value::getText));
        }
    }

    @Test
    void expandingThePortsPaneReadsThePortsAgainAndChoosingOneFoldsIt() throws Exception
    {
        openWindow();
        ListView<String> list = node("serialListView");
        TitledPane pane = node("portsListExpander");
        // Counted before startPair creates a new pseudo-terminal, so re-expanding the pane must
        // list exactly one more port.
        int before = fx(() -> list.getItems().size());
        startPair();
        fx(() -> { pane.setExpanded(false); pane.setExpanded(true); return null; });
        assertEquals(before + 1, fx(() -> list.getItems().size()));
        choosePort();
        assertEquals("Pseudo-Terminal Device", fx(() -> ((Label) node("labelPortUsed")).getText()));
        assertFalse(fx(pane::isExpanded));
    }

    @Test
    void startShowsPreviewsAndStopAbortsAndClosesThePort() throws Exception
    {
        // A value of 0 turns off full-resolution frames, because ScannerStandIn only makes one
        // when fullEvery is above zero.
        startVideoAgainstTheStandIn("--full-every", "0");
        awaitLine("command x0071");
        awaitLine("sent preview frame");
        ImageView frame = node("currentFrame");
        waitUntil(() -> fx(frame::getImage) != null);
        // Previews are drawn 320 pixels wide by ScannerStandIn, so this proves the received
        // preview was decoded.
        assertEquals(320, fx(() -> frame.getImage().getWidth()));
        waitUntil(() -> fx(() -> ((Label) node("labelFPS")).getText()).matches("Current FPS = [0-9.]+ fps - Preview Image Size = [1-9][0-9]* byte"));
        assertEquals("Stop Video", fx(() -> button().getText()));
        // Exactly one descriptor of this JVM points at the port while streaming; after Stop it
        // must be zero, so the port was closed.
        assertEquals(1, openDescriptorsOfThePort());

        fx(() -> { button().fire(); return null; });
        awaitLine("command x040");
        assertEquals("Start Video", fx(() -> button().getText()));
        assertEquals(0, openDescriptorsOfThePort());
    }

    @Test
    void fullResolutionFramesGoFirstInTheGridAndGrowTheWindow() throws Exception
    {
        // Frames 3 and 6 are full-resolution; the others are previews.
        startVideoAgainstTheStandIn("--full-every", "3");
        // The loading indicator is open while a full-resolution frame arrives.
        waitUntil(VideoJobsTest::loadingIndicatorOpen);
        String older = awaitFullFrameSize(3);
        String newer = awaitFullFrameSize(6);
        // Waiting for preview 7 lets the viewer finish with full frame 6 before the grid is
        // checked; the trailing space keeps "70" from matching.
        awaitLine("sent preview frame 7 ");
        // The newest full frame goes first in the grid: slot 0 holds frame 6 and slot 1 frame 3,
        // both checked and visible, while slot 2 is unchecked and hidden.
        waitUntil(() -> fx(() -> checkBox(0).getText()).equals("Image 1 - Full res. image size = " + newer + " byte"));
        assertEquals("Image 2 - Full res. image size = " + older + " byte", fx(() -> checkBox(1).getText()));
        assertTrue(fx(() -> checkBox(0).isSelected() && checkBox(1).isSelected() && !checkBox(2).isSelected()));
        assertTrue(fx(() -> frameBox(0).isVisible() && frameBox(1).isVisible() && !frameBox(2).isVisible()));
        assertEquals(1280, fx(() -> ((ImageView) frameBox(0).getChildren().get(0)).getImage().getWidth()));
        assertEquals(1250, fx(stage::getWidth));
        assertEquals(980, fx(stage::getHeight));
    }

    @Test
    void brightnessAndContrastGoIntoTheNextCommandsAndFrames() throws Exception
    {
        startVideoAgainstTheStandIn("--full-every", "0");
        awaitLine("sent preview frame");
        ImageView frame = node("currentFrame");
        waitUntil(() -> fx(frame::getImage) != null);
        double before = fx(() -> meanLevel(frame.getImage()));
        fx(() -> { ((Slider) node("brightnessSlider")).setValue(-80); ((Slider) node("contrastSlider")).setValue(30); return null; });
        // Worked through applySettings in ScannerStandIn: "50" is 80 and the following "01" marks
        // it negative, while "1e" is 30 and "00" keeps it positive; both the capture and the
        // transfer command must carry these values.
        awaitLine("command x0071501e0100");
        awaitLine("command x0301501e0100");
        // With contrast 30 and brightness -80, ScannerStandIn scales by 1.3 with an offset of
        // 128*(1-1.3) - 80*1.27 = -140, so the mean level falls well beyond the 60 required.
        waitUntil(() -> fx(() -> meanLevel(frame.getImage())) < before - 60);
    }

    @Test
    void startWithoutAPortStaysStoppedBadHeadersGetNoTransferPiecesJoinAndSilenceRestarts() throws Exception
    {
        startPair();
        openWindow();
        // No port is chosen yet, so firing must leave the button at "Start Video".
        fx(() -> { button().fire(); return null; });
        assertEquals("Start Video", fx(() -> button().getText()));

        // The test itself plays the device here: it reads commands from the device end and writes
        // headers and JPEG bytes to it.
        try (InputStream fromViewer = new FileInputStream(DEVICE_END); OutputStream toViewer = new FileOutputStream(DEVICE_END))
        {
            choosePort();
            fx(() -> { button().fire(); return null; });
            // Each command is 13 characters plus a carriage return; all zero settings mean
            // brightness and contrast are still at 0.
            assertEquals("x007100000000\r", readCommand(fromViewer));

            // A sumError of 1 makes the checksum one above the true sum; after a second, no
            // transfer command must have come back and no loading indicator may be open.
            toViewer.write(header("$i0000001000", 1));       // wrong check sum
            Thread.sleep(1000);
            assertEquals(0, fromViewer.available());
            assertFalse(loadingIndicatorOpen());

            Path log = WORK.resolve("WelviVioLog.txt");
            // Only the part of the log written after this offset is searched, so older entries
            // cannot satisfy the check.
            long logged = Files.exists(log) ? Files.size(log) : 0;
            toViewer.write(header("$i10zz001000", 0));       // a size that is not hex
            waitUntil(() -> Files.exists(log) && Files.size(log) > logged);
            assertTrue(Files.readString(log).substring((int) logged).contains("Exception occured. java.lang.NumberFormatException"));
            assertEquals(0, fromViewer.available());

            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            // A valid preview header for the JPEG's real size, written as its first byte and then
            // the rest, must still be joined and answered with the transfer command.
            writeInTwoReads(toViewer, header(String.format("$i10%08X", jpeg.size()), 0));     // '$' alone, then the rest
            assertEquals("x030100000000\r", readCommand(fromViewer));
            writeInTwoReads(toViewer, jpeg.toByteArray());    // 0xFF alone, then the rest
            ImageView frame = node("currentFrame");
            waitUntil(() -> fx(frame::getImage) != null && fx(() -> frame.getImage().getWidth()) == 64);

            // No frame follows: the viewer times out, aborts and starts again.
            assertEquals("x040000000000\r", readCommand(fromViewer));
            // After the silence, the abort command above must be followed by a fresh capture
            // command.
            assertEquals("x007100000000\r", readCommand(fromViewer));
        }
    }

    @Test
    void saveWritesTheCheckedFramesIntoTheChosenFolder() throws Exception
    {
        // Frames 2 and 4 are full-resolution, and the 1500 ms pause between frames slows the
        // stream.
        startVideoAgainstTheStandIn("--full-every", "2", "--pause", "1500");
        String newer = awaitFullFrameSize(4);
        awaitLine("sent preview frame 5 ");
        fx(() -> { button().fire(); return null; });     // stopped, so no loading indicator covers the dialog
        // Unchecking the older frame leaves only frame 4 to be saved.
        fx(() -> { checkBox(1).setSelected(false); return null; });

        Path folder = Files.createTempDirectory("saved frames");
        // Fired without waiting, since the folder dialog stays open until the xdotool steps answer
        // it and fx would block on that.
        Platform.runLater(() -> ((Button) node("saveAllButton")).fire());
        // Blocks until a visible window with this title exists and returns its window id.
        String dialog = xdotool("search", "--sync", "--onlyvisible", "--name", "Choose folder to save").trim();
        xdotool("windowfocus", "--sync", dialog);
        xdotool("key", "--delay", "200", "alt+Home", "ctrl+l");
        xdotool("type", "--delay", "20", folder + "/");
        xdotool("key", "Return");

        // The saved file is named after the frame's checkbox text plus ".jpeg".
        Path saved = folder.resolve("Image 1 - Full res. image size = " + newer + " byte.jpeg");
        // The file's size must equal the byte count ScannerStandIn reported for frame 4.
        waitUntil(() -> Files.exists(saved) && Files.size(saved) == Long.parseLong(newer));
        try (Stream<Path> files = Files.list(folder))
        {
            assertEquals(List.of(saved), files.toList());
        }
        assertEquals(1280, ImageIO.read(saved.toFile()).getWidth());
    }

    @Test
    void closeRemembersThePortAndTheNextStartResumesTheVideo() throws Exception
    {
        startVideoAgainstTheStandIn("--full-every", "0");
        awaitLine("sent preview frame");
        // Fires the close request as the window manager would, so the window's close handling
        // runs.
        fx(() -> { stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)); return null; });
        awaitLine("command x040");
        assertTrue(Files.readString(WORK.resolve("SettingsData.xml")).contains("<string>Pseudo-Terminal Device</string>"));

        // Drops lines from the first window so the next awaitLine only sees frames sent after
        // reopening.
        standInLines.clear();
        openWindow();
        assertEquals("Pseudo-Terminal Device", fx(() -> ((Label) node("labelPortUsed")).getText()));
        // The remembered port is reopened and the video starts without pressing the button.
        assertEquals("Stop Video", fx(() -> button().getText()));
        awaitLine("sent preview frame");
    }

    @Test
    void closeStartsAladdinInTheClassLoaderRootFolder() throws Exception
    {
        // Folder that the class loader serves its root resource from; the stub program is copied
        // there.
        Path root = Paths.get(getClass().getClassLoader().getResource("").toURI());
        Files.copy(BASE.resolve("stubs/aladdin.exe"), root.resolve("aladdin.exe"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        Path ran = root.resolve("aladdin-ran.txt");
        // The test takes the appearance of this marker file, after the close, as the sign that the
        // copied program ran.
        Files.deleteIfExists(ran);
        openWindow();
        fx(() -> { stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)); return null; });
        waitUntil(() -> Files.exists(ran));
        assertFalse(fx(stage::isShowing));
    }

    // ---- helpers ----

    void startPair() throws Exception
    {
        // Links two raw pseudo-terminals with echo off, so bytes written to one end arrive
        // unchanged at the other.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + VIEWER_END, "pty,raw,echo=0,link=" + DEVICE_END).inheritIO().start();
        waitUntil(() -> Files.exists(Paths.get(VIEWER_END)) && Files.exists(Paths.get(DEVICE_END)));
    }

    void startVideoAgainstTheStandIn(String... options) throws Exception
    {
        startPair();
        // Runs ScannerStandIn as a single source file with the java launcher, pointing it at the
        // device end and appending options such as --full-every and --pause.
        List<String> command = new ArrayList<>(List.of("java", BASE.resolve("stubs/ScannerStandIn.java").toString(), DEVICE_END));
        command.addAll(List.of(options));
        // Error output is merged so that a failure also shows up in standInLines.
        standIn = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream())))
            {
                for (String line; (line = out.readLine()) != null; )
                    standInLines.add(line);
            }
            catch (Exception e) {}
        });
        reader.setDaemon(true);
        reader.start();
        // The window is opened only after ScannerStandIn holds the device end.
        awaitLine("scanner stand-in ready");
        openWindow();
        choosePort();
        fx(() -> { button().fire(); return null; });
    }

    String awaitLine(String start) throws Exception
    {
        // Lines that do not match are consumed and lost, so callers must wait for lines in the
        // order they are printed; after 30 seconds the test fails.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end)
        {
            String line = standInLines.poll(100, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(start))
                return line;
        }
        throw new AssertionError("the stand-in never printed " + start);
    }

    String awaitFullFrameSize(int frame) throws Exception
    {
        // For example, "sent full-resolution frame 3 of 51234 bytes" yields "51234"; the trailing
        // space keeps frame 3 from matching frame 30.
        return awaitLine("sent full-resolution frame " + frame + " ").replaceAll(".* of (\\d+) bytes", "$1");
    }

    void openWindow() throws Exception
    {
        stage = fx(() -> {
            Stage s = new Stage();
            // Main builds the window into this stage on the FX thread, as the application would.
            new Main().start(s);
            return s;
        });
    }

    void choosePort() throws Exception
    {
        SerialPort[] ports = SerialPort.getCommPorts();
        int index = 0;
        // Throws an index error if the viewer end is missing; the list view is expected to hold
        // the ports in the order getCommPorts returns them, so the same index selects this port.
        while (!ports[index].getSystemPortPath().equals(VIEWER_END))
            index++;
        int chosen = index;
        fx(() -> { ((ListView<?>) node("serialListView")).getSelectionModel().select(chosen); return null; });
    }

    long openDescriptorsOfThePort() throws Exception
    {
        // Resolves the symlink to the real pseudo-terminal device, since the descriptors link to
        // that path.
        Path device = Paths.get(VIEWER_END).toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd")))
        {
            return fds.filter(fd -> {
                // Links that cannot be read, such as descriptors closed during the listing, count
                // as not matching.
                try { return Files.readSymbolicLink(fd).equals(device); }
                catch (Exception e) { return false; }
            }).count();
        }
    }

    static byte[] header(String twelve, int sumError)
    {
        int sum = sumError;
        for (byte b : twelve.getBytes(StandardCharsets.US_ASCII))
            sum += b;
        // The checksum is the sum of the twelve ASCII bytes plus sumError, as four uppercase hex
        // digits, giving a 16-byte header.
        return (twelve + String.format("%04X", sum)).getBytes(StandardCharsets.US_ASCII);
    }

    static boolean loadingIndicatorOpen() throws Exception
    {
        // The loading indicator is found as any open stage titled "Second Stage".
        return fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && "Second Stage".equals(((Stage) w).getTitle())));
    }

    static void writeInTwoReads(OutputStream out, byte[] bytes) throws Exception
    {
        out.write(bytes, 0, 1);
        // The pause lets the viewer receive the first byte on its own, so it must join the pieces.
        Thread.sleep(300);
        out.write(bytes, 1, bytes.length - 1);
    }

    static String readCommand(InputStream in) throws Exception
    {
        // Waits for all 14 bytes before reading, so the read calls below do not block.
        waitUntil(() -> in.available() >= 14);
        StringBuilder command = new StringBuilder();
        while (command.length() < 14)
            command.append((char) in.read());
        return command.toString();
    }

    static double meanLevel(Image image)
    {
        double sum = 0;
        int count = 0;
        // Samples every fourth pixel in each direction and averages the grey level of red, green
        // and blue, giving a value from 0 to 255.
        for (int y = 0; y < image.getHeight(); y += 4)
            for (int x = 0; x < image.getWidth(); x += 4, count++)
            {
                int argb = image.getPixelReader().getArgb(x, y);
                sum += ((argb >> 16 & 0xff) + (argb >> 8 & 0xff) + (argb & 0xff)) / 3.0;
            }
        return sum / count;
    }

    static String xdotool(String... args) throws Exception
    {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).start();
        // Output is read fully before waiting, so a full pipe cannot stall xdotool.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    Button button()
    {
        return node("button");
    }

    VBox frameBox(int i)
    {
        // The frame grid is the second item of the split pane, a ScrollPane around a GridPane
        // whose children are one VBox per frame.
        ScrollPane grid = (ScrollPane) ((SplitPane) node("splitPane")).getItems().get(1);
        return (VBox) ((GridPane) grid.getContent()).getChildren().get(i);
    }

    CheckBox checkBox(int i)
    {
        // Each frame's VBox holds its image view first and its checkbox second.
        return (CheckBox) frameBox(i).getChildren().get(1);
    }

    @SuppressWarnings("unchecked")
    <T extends Node> T node(String id)
    {
        // The cast is unchecked, so a wrong widget type fails with a ClassCastException where the
        // caller uses the result.
        return (T) stage.getScene().lookup("#" + id);
    }

    static <T> T fx(Callable<T> work) throws Exception
    {
        // Runs the work on the FX thread and waits up to 30 seconds; a failure there is rethrown
        // here wrapped in an ExecutionException, and a busy FX thread ends in a TimeoutException.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { result.complete(work.call()); }
            catch (Throwable e) { result.completeExceptionally(e); }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception
    {
        // Polls every 20 ms and fails after 20 seconds; an exception from the condition ends the
        // wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
