/*
 * Stand-in for the scanner's camera: a plain replacement for the device, not the device itself.
 * It speaks the serial protocol that VideoController implies, on one end of a pseudo-terminal pair:
 *
 *   java stubs/ScannerStandIn.java /tmp/scanner0 [--full-every N] [--pause MS]
 *
 * A capture command (x0070... or x0071BBCCbbcc) starts a stream of previews: for each, a 16-byte
 * header "$i1" + "0" + 8 hex digits of the JPEG's size + 4 hex digits of the sum of the first 12
 * bytes; the JPEG follows the transfer command (x0300... or x0301BBCCbbcc). Every Nth frame is a
 * full-resolution one ("$i0"), after which it waits for the next capture command, which also sends
 * again a header that is still waiting for its transfer command. The abort
 * command (x040...) stops the stream. Each JPEG is drawn here with the frame number and the last
 * brightness and contrast applied. Every command received is printed on a line of its own.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public class ScannerStandIn {
    private static int brightness = 0;
    private static int contrast = 0;

    public static void main(String[] args) throws Exception {
        int fullEvery = 40;
        long pause = 100;
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--full-every")) fullEvery = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--pause")) pause = Long.parseLong(args[i + 1]);
        }
        InputStream in = new FileInputStream(args[0]);
        OutputStream out = new FileOutputStream(args[0]);
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> readCommands(in, commands));
        reader.setDaemon(true);
        reader.start();
        System.out.println("scanner stand-in ready on " + args[0]);

        boolean streaming = false;
        byte[] pending = null;
        boolean pendingFull = false;
        int frame = 0;
        while (true) {
            String cmd = (streaming && pending == null) ? commands.poll(pause, TimeUnit.MILLISECONDS) : commands.take();
            if (cmd == null) {
                frame++;
                pendingFull = fullEvery > 0 && frame % fullEvery == 0;
                pending = drawJpeg(frame, pendingFull);
                out.write(header(pendingFull, pending.length));
                out.flush();
                continue;
            }
            System.out.println("command " + cmd);
            if (cmd.startsWith("x007")) {
                applySettings(cmd);
                streaming = true;
                // The viewer may have stopped listening before it read the last header: send it again.
                if (pending != null) {
                    out.write(header(pendingFull, pending.length));
                    out.flush();
                }
            } else if (cmd.startsWith("x04")) {
                streaming = false;
            } else if (cmd.startsWith("x030") && pending != null) {
                applySettings(cmd);
                out.write(pending);
                out.flush();
                System.out.println((pendingFull ? "sent full-resolution frame " : "sent preview frame ") + frame + " of " + pending.length + " bytes");
                pending = null;
                if (pendingFull) streaming = false;
            }
        }
    }

    private static void readCommands(InputStream in, BlockingQueue<String> commands) {
        StringBuilder cmd = new StringBuilder();
        try {
            int c;
            while ((c = in.read()) >= 0) {
                if (c == '\r') {
                    commands.add(cmd.toString());
                    cmd.setLength(0);
                } else {
                    cmd.append((char) c);
                }
            }
        } catch (IOException e) {
            System.out.println("port closed: " + e);
        }
    }

    /** Reads BBCCbbcc of a command whose fifth character is '1': values and signs in hex. */
    private static void applySettings(String cmd) {
        if (cmd.length() < 13 || cmd.charAt(4) != '1') return;
        int b = Integer.parseInt(cmd.substring(5, 7), 16);
        int c = Integer.parseInt(cmd.substring(7, 9), 16);
        brightness = cmd.startsWith("01", 9) ? -b : b;
        contrast = cmd.startsWith("01", 11) ? -c : c;
    }

    static byte[] header(boolean full, int size) {
        String text = String.format("$i%c0%08X", full ? '0' : '1', size);
        int sum = 0;
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) sum += b;
        return (text + String.format("%04X", sum)).getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] drawJpeg(int frame, boolean full) throws IOException {
        int width = full ? 1280 : 320;
        int height = full ? 960 : 240;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int shift = (frame * 8) % width;
        g.setPaint(new GradientPaint(shift, 0, Color.BLACK, shift + width / 2f, height, Color.WHITE, true));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.RED);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 6));
        g.drawString((full ? "Full " : "Frame ") + frame, width / 10, height / 2);
        g.dispose();
        // Contrast scales the distance from mid-grey; brightness moves every level up or down.
        float scale = (100 + contrast) / 100f;
        float offset = 128 * (1 - scale) + brightness * 1.27f;
        image = new RescaleOp(scale, offset, null).filter(image, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}
