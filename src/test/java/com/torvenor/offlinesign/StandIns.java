package com.torvenor.offlinesign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;

/**
 * Drives the stand-ins of stubs/ from the tests: plugs and unplugs the USB token of
 * usb-token.sh, makes the softhsm2 token once, moves its driver away and back (over one that
 * /install unpacked), answers the PIN dialog as the user would and finds a window's components.
 */
public class StandIns {
    public static final String PIN = "1234";
    static final Path DRIVER = Path.of("linuxdriver/redist/libcastle.so.1.0.0");
    private static final Path DRIVER_ASIDE = Path.of("linuxdriver/libcastle.so.aside");
    private static boolean tokenMade;
    /** What the PIN dialog is answered with; null picks Cancel. */
    private static volatile String pinAnswer = PIN;

    public static synchronized void makeToken() throws Exception {
        if (!tokenMade) {
            remakeToken();
            tokenMade = true;
            Thread answerer = new Thread(StandIns::answerPinDialogs);
            answerer.setDaemon(true);
            answerer.start();
        }
    }

    /** Makes the token, or replaces its signer once it exists; the arguments are softhsm-token.sh's SUBJECT and POLICY. */
    static void remakeToken(String... subjectAndPolicy) throws Exception {
        List<String> command = new ArrayList<>(List.of("bash", "stubs/softhsm-token.sh", "target/softhsm", PIN));
        command.addAll(List.of(subjectAndPolicy));
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, process.waitFor(), "stubs/softhsm-token.sh failed");
    }

    public static void plugToken(boolean plugged) throws Exception {
        String dir = System.getenv("USB_TOKEN_DIR");
        assertNotNull(dir, "run the tests inside stubs/usb-token.sh (see README)");
        Path device = Path.of(dir);
        Path aside = device.getParent().resolveSibling("unplugged-token");
        if (plugged && Files.exists(aside)) {
            Files.move(aside, device);
        } else if (!plugged && Files.exists(device)) {
            Files.move(device, aside);
        }
    }

    public static void installDriver(boolean installed) throws Exception {
        if (installed && Files.exists(DRIVER_ASIDE, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            Files.move(DRIVER_ASIDE, DRIVER, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } else if (!installed && Files.exists(DRIVER, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            Files.move(DRIVER, DRIVER_ASIDE);
        }
    }

    public static void answerPinWith(String pin) {
        pinAnswer = pin;
    }

    /**
     * Answers a dialog only once it has been seen showing on the poll before: JOptionPane resets
     * its answer when the dialog's shown event arrives, so an answer given before that is lost.
     */
    private static void answerPinDialogs() {
        Window seen = null;
        while (true) {
            Window showing = null;
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && "Login".equals(((JDialog) window).getTitle())) {
                    if (window == seen) {
                        answer(window, pinAnswer);
                    } else {
                        showing = window;
                    }
                }
            }
            seen = showing;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void answer(Window dialog, String pin) {
        try {
            EventQueue.invokeAndWait(() -> {
                if (pin != null) {
                    find(dialog, JPasswordField.class, null).setText(pin);
                }
                find(dialog, AbstractButton.class, pin != null ? "OK" : "Cancel").doClick();
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static <T extends Component> T find(Component component, Class<T> type, String text) {
        if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
