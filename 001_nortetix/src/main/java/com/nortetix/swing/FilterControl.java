/*
 * Runs a text filter on a background thread, driven by a search field. Pressing Enter, and with
 * search-on-keystroke every document change, submits the current text to a single-thread executor
 * that calls TextFilterable.filter. A new search cancels the one still pending or running. Each
 * search is flagged as narrowing when it extends the previous text. The executor is created lazily
 * and shut down when the field stops being displayable.
 */
package com.nortetix.swing;

import com.nortetix.shared.ExceptionUtils;
import com.nortetix.shared.StringUtils;
import com.nortetix.thread.MyThreadFactory;

import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilterControl {
    private final JTextField searchField;
    private final TextFilterable filterable;
    /**
     * Text of the previous search, null until the first one; used only to decide narrowing.
     */
    private String lastSearch;
    private boolean searchOnKeystroke;
    @Nullable private ExecutorService worker;
    private Future<?> future;

    public FilterControl(@NotNull JTextField searchField, @NotNull TextFilterable model) {
        worker = null;
        future = null;
        this.searchField = searchField;
        this.filterable = model;
        this.lastSearch = null;

        //--- be sure to get rid of idle thread
        searchField.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                // Once the field is no longer displayable the executor is shut down with
                // interrupts; a later search builds a fresh one.
                if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0
                        && !searchField.isDisplayable() && worker != null) {
                    worker.shutdownNow();
                    worker = null;
                }
            }
        });
    }

    /**
     * Search as you type
     *
     * @param searchOnKeystroke true to enable
     */
    public FilterControl setSearchOnKeystroke(boolean searchOnKeystroke) {
        // Read only by install, so it must be set before install to take effect.
        this.searchOnKeystroke = searchOnKeystroke;
        return this;
    }

    public void install() {
        final ActionListener actionListener = evt -> {
            String currentSearch = searchField.getText() == null ? "" : searchField.getText();

            doSearch(currentSearch);
        };

        searchField.addActionListener(actionListener);

        if (!StringUtils.isEmpty(searchField.getText())) {
            // Runs an initial search for text already in the field; the listener ignores its event
            // argument, so null is accepted.
            actionListener.actionPerformed(null);
        }

        if (searchOnKeystroke) {
            Document document = searchField.getDocument();

            document.addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    doSearch(document);
                }
                public void removeUpdate(DocumentEvent e) {
                    doSearch(document);
                }
                public void changedUpdate(DocumentEvent e) {
                    doSearch(document);
                }
            });
        }
    }

    private void doSearch(Document document) {
        try {
            String currentSearch = document.getText(0, document.getLength());
            doSearch(currentSearch);
        } catch (BadLocationException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void doSearch(String currentSearch) {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(new MyThreadFactory("FilterControl"));
        }

        if (future != null) {
            // Cancelling with interrupt lets a long filter stop early if it checks interruption;
            // otherwise it runs on while the next search queues behind it.
            future.cancel(true);
        }

        // For example, a previous search of ab followed by abc is narrowing; an empty search or
        // the first search is not.
        final boolean narrowing = StringUtils.nonEmpty(currentSearch) && (lastSearch != null) && currentSearch.startsWith(lastSearch);
        this.lastSearch = currentSearch;

        future = worker.submit(() -> {
            try {
                filterable.filter(currentSearch, narrowing);
            } catch (Exception e) {
                // Exceptions are reported and logged through ExceptionUtils instead of being
                // thrown, since the Future's result is never read.
                ExceptionUtils.reportAndLogException(Level.SEVERE, searchField, e.getMessage(), e);
            }
        });
    }

}
