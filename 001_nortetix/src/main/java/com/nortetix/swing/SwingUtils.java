/*
 * Static Swing helpers grouped by concern: building and painting components, validating formatted
 * fields, key and focus handling, drag start, native file selection, recursive walks over
 * component trees, and running callables on the event dispatch thread. The only shared state is
 * one stateless input verifier. invokeAndWaitImproved blocks until the callable has run and
 * rethrows its exception, while invokeGUI returns at once and reports the outcome through a
 * CompletableFuture. NortetixDialogBuilder uses installCloseKeys for every dialog it builds.
 */
package com.nortetix.swing;

import com.nortetix.core.WrapperException;
import com.nortetix.shared.ExceptionUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.MouseDragGestureRecognizer;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SwingUtils {
    /**
     * One verifier serves every field passed to addInputValidator; it keeps no per-field state, so
     * a single instance is enough.
     */
    private final static InputVerifier DEFAULT_INPUT_VERIFIER = new DefaultInputVerifier();

    public static JFrame showComponent(Component component) {
        // No inset means the component goes straight into the frame's content pane.
        return showComponent(component, 0);
    }

    public static JFrame showComponent(Component component, int insetAmount) {
        // The frame title is the component's class name, for example "javax.swing.JTable" for a
        // table.
        JFrame frame = new JFrame(component.getClass().getName());

        // Zero or negative insets skip the wrapper panel.
        if (insetAmount > 0) {
            Border insetBorder = new EmptyBorder(insetAmount, insetAmount, insetAmount, insetAmount);

            JPanel borderPanel = new JPanel();
            borderPanel.setLayout(new BorderLayout());
            borderPanel.setBorder(insetBorder);
            borderPanel.add(component);
            frame.getContentPane().add(borderPanel);
        }
        else
            frame.getContentPane().add(component);

        frame.pack();
        frame.setVisible(true);
        // Closing this frame ends the JVM process, because EXIT_ON_CLOSE calls System.exit.
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        return frame;
    }

    /**
     * Renders the supplied component offscreen
     * @return A BufferedImage that contains the realised screen rendering
     */
    public static BufferedImage renderComponentToImage(Component component, Rectangle clipArea) {
        // The image has the clip's size, and the ARGB type keeps an alpha channel so areas the
        // component does not paint stay transparent.
        BufferedImage image = new BufferedImage(clipArea.width, clipArea.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, clipArea.width, clipArea.height);
        // Translating by the negative clip origin puts the clip's top-left corner at image pixel
        // 0,0; for a clip at (10,20) sized 100x50, component point (10,20) lands at image (0,0)
        // and (110,70) falls outside.
        g.translate(-clipArea.x, -clipArea.y);
        
        Color oldBackground = component.getBackground();
        // A fully transparent background keeps the image transparent where the component would
        // fill its background; the old colour is put back right after painting.
        component.setBackground(new Color(0, 0, 0, 0));

        component.paint(g);
        component.setBackground(oldBackground);
        g.dispose();

        return image;
    }

    public static void addInputValidator(JTextField field) {
        field.setInputVerifier(DEFAULT_INPUT_VERIFIER);
    }

    private static class DefaultInputVerifier extends InputVerifier {

        /**
         * Only JFormattedTextFields that have a formatter are checked, and every other component
         * passes. When stringToValue throws ParseException the result is false, and Swing then
         * keeps focus in the field until the text parses.
         */
        public boolean verify(JComponent input) {
            if (input instanceof JFormattedTextField) {
                JFormattedTextField ftf = (JFormattedTextField) input;
                JFormattedTextField.AbstractFormatter formatter = ftf.getFormatter();
                if (formatter != null) {
                    String text = ftf.getText();
                    try {
                        formatter.stringToValue(text);
                        return true;
                    } catch (ParseException pe) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    public static boolean isMac() {
        // The mrj.version system property is taken as the macOS marker; when it is absent, this
        // returns false.
        return (System.getProperty("mrj.version") != null);
    }

    public static void installCloseKeys(final RootPaneContainer c) {
        // The window is hidden rather than disposed, so its default close operation is not
        // applied.
        ActionListener closer = new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    ((Component)c).setVisible(false);
                }
            };

        JRootPane rootPane = c.getRootPane();
        // WHEN_IN_FOCUSED_WINDOW fires the key whichever child of the window has focus.
        rootPane.registerKeyboardAction(closer, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        if (isMac()) {
            Toolkit toolkit = ((Component)c).getToolkit();
            // The toolkit's menu shortcut mask is the platform menu modifier, Command on macOS, so
            // Command+W hides the window as well.
            rootPane.registerKeyboardAction(closer, KeyStroke.getKeyStroke(KeyEvent.VK_W, toolkit.getMenuShortcutKeyMask()),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
    }

    public static JComponent createFixedWidthHtmlMessage(String message) {
        // Delegates with a fixed width value of 700.
        return ExceptionUtils.createFixedWidthHtmlMessage(message, 700);
    }

    public static void enableDragging(JComponent c) {
        DragGestureListener dragGestureListener = new DragGestureListener() {
            public void dragGestureRecognized(DragGestureEvent event) {
                // The component comes from the gesture event, which is the one registered below,
                // and its TransferHandler decides what is exported and which actions are allowed.
                JComponent c =  (JComponent) event.getComponent();
                TransferHandler transferHandler = c.getTransferHandler();
                transferHandler.exportAsDrag(c, event.getTriggerEvent(), transferHandler.getSourceActions(c));
            }
        };

        // The allowed actions are read now from the component's TransferHandler, so c must have
        // one set before this call.
        Toolkit.getDefaultToolkit().createDragGestureRecognizer(MouseDragGestureRecognizer.class, DragSource.getDefaultDragSource(),
            c, c.getTransferHandler().getSourceActions(c), dragGestureListener);
    }

    @Nullable
    public static File showFileDialog(final JFrame parent, final int mode, final String title, final File file) {
        // mode is FileDialog.LOAD or FileDialog.SAVE. file must be non-null, because its name and
        // parent directory preselect the dialog, and setVisible blocks until the modal dialog
        // closes.
        FileDialog fd = new FileDialog(parent, title, mode);
        fd.setFile(file.getName());
        fd.setDirectory(file.getParent());
        fd.setVisible(true);

        // A cancelled dialog leaves getFile null, so the method returns null.
        return (fd.getDirectory() != null && fd.getFile() != null) ? new File(fd.getDirectory(), fd.getFile()) : null;
    }

    public static void setEnabledRecursive(final Component component, final boolean enabled) {
        // Each component is set before its children, depth first, so every descendant of a
        // container ends up in the same state.
        component.setEnabled(enabled);

        if (component instanceof Container) {
            Container container = (Container) component;
            for (int n = 0; n < container.getComponentCount(); n++) {
                setEnabledRecursive(container.getComponent(n), enabled);
            }
        }
    }

    /**
     * Improved version of {@link SwingUtilities#invokeAndWait(Runnable)}:
     * If not called on EDT then the throwable will be rethrown by unwrapping any {@link InvocationTargetException}s.
     * If called on EDT then the throwable will be rethrown directly.
     * @param callable The operation to be performed on EDT synchronously.
     * @param <E> The type of deliverable
     * @return the result from the callable
     */
    public static <E> E invokeAndWaitImproved(final Callable<E> callable) throws Exception, InterruptedException {
        // On the EDT the callable runs directly and its exception propagates unchanged, because
        // invokeAndWait cannot be called from the EDT.
        if (SwingUtilities.isEventDispatchThread()) {
            return callable.call();
        } else {
            // The result crosses from the EDT through this reference; invokeAndWait returns only
            // after run has finished, so get sees the value.
            final AtomicReference<E> ref = new AtomicReference<E>();
            try {
                // If the waiting thread is interrupted, invokeAndWait throws InterruptedException,
                // which passes straight to the caller.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ref.set(callable.call());
                        } catch (Exception e) {
                            /**
                             * We are allowed to rethrow any unchecked exception. We will catch it outside with
                             * {@link SwingUtils#invokeAndWaitImproved} and rethrow it by unrwapping TargetInvocationExceptions.
                             */
                            throw new WrapperException(e);
                        }
                    }
                });
                // A callable that returns null yields null here.
                return ref.get();
            } catch (InvocationTargetException e) {
                /**
                 * Strip unnecessary exception wrappers and rethrow simplified and/or more meaningful exception.
                 */
                throw ExceptionUtils.unwrapException(e);
            }
        }
    }

    /**
     * Run the supplied callable on the swing GUI thread and return its result through a CompletableFuture.
     * Important: CompletableFuture gets and composition operations may be executed in the GUI thread!
     */
    public static <T> CompletableFuture<T> invokeGUI(final Callable<T> callable) {
        CompletableFuture<T> result = new CompletableFuture<T>();
        // On the EDT the future is already complete when returned, so stages attached afterwards
        // run at once on the calling thread.
        if (EventQueue.isDispatchThread()) {
            // Exceptions from the callable complete the future exceptionally instead of being
            // thrown to the caller.
            try {
                result.complete(callable.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        } else {
            // Off the EDT the callable is queued and the incomplete future returns at once;
            // completion and any stages already attached then run on the EDT.
            EventQueue.invokeLater(() -> {
                try {
                    result.complete(callable.call());
                } catch (Exception e) {
                    result.completeExceptionally(e);
                }
            });
        }
        return result;
    }

    public static void setTabForFocus(Component c) {
        // Explicit sets override the inherited traversal keys, so plain Tab and Shift+Tab move
        // focus even in components, such as text areas, that would otherwise consume Tab.
        Set<KeyStroke> strokes = new HashSet<KeyStroke>(Arrays.asList(KeyStroke.getKeyStroke("pressed TAB")));
        c.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, strokes);
        strokes = new HashSet<KeyStroke>(Arrays.asList(KeyStroke.getKeyStroke("shift pressed TAB")));
        c.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, strokes);
    }

    @Nullable
    public static <E> E findChildRecursive(@NotNull final JComponent parent, @NotNull final Class<E> ofType) {
        // Depth-first search in component order: each child is tested before its own descendants
        // and the first match wins. Children that are not JComponents are tested but not searched
        // into, and null comes back when nothing matches.
        E result = null;

        for (Component eachChild: parent.getComponents()) {
            // isAssignableFrom also accepts subclasses, so asking for JTextField finds a
            // JFormattedTextField.
            if (ofType.isAssignableFrom(eachChild.getClass()))
                return (E) eachChild;

            // The assignment inside the condition keeps a non-null match from the subtree and
            // returns it at once.
            if (eachChild instanceof JComponent && (result = SwingUtils.findChildRecursive((JComponent) eachChild, ofType)) != null)
                return result;
        }

        return result;
    }
}
