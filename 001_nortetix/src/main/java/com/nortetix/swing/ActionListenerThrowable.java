package com.nortetix.swing;

import com.nortetix.shared.ExceptionUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;

/**
 * An ActionListener whose work may throw. Any exception or error is logged and shown to the user
 * over the component that fired the event.
 */
public abstract class ActionListenerThrowable implements ActionListener {

    public abstract void actionPerformedThrowable(ActionEvent e) throws Exception;

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            actionPerformedThrowable(e);
        } catch (Throwable t) {
            Component c = e.getSource() instanceof Component ? (Component) e.getSource() : null;
            ExceptionUtils.reportAndLogException(Level.WARNING, c, null, t);
        }
    }
}
