package com.nortetix.swing.verifiers;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Accepts a text field holding one plain e-mail address, such as "jdoe@mail.example".
 */
public class EmailInputVerifier extends InputVerifier {

    @Override
    public boolean verify(JComponent input) {
        return input instanceof JTextComponent && validateEmail(((JTextComponent) input).getText());
    }

    /** True if the text is a single address with no display name and no surrounding spaces. */
    public boolean validateEmail(String email) {
        try {
            InternetAddress address = new InternetAddress(email, true);
            return address.getPersonal() == null && email.equals(address.getAddress());
        } catch (AddressException e) {
            return false;
        }
    }
}
