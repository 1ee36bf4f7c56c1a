package com.nortetix.misc.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Pattern;

/**
 * A Java text formatter for converting text into HTML.  It can translate
 * plain text with line breaks and tags into rich HTML.  Specifically, it:
 *
 * <ul>
 * <li> Turns double-line-breaks into paragraphs.
 * <li> Turns single-line-breaks into &lt;br />s.
 * <li> Turns '&lt;' into '&amp;lt;', unless it is part of an HTML tag
 * (preserves HTML tags).
 * <li> Converts plain text urls (i.e. http://www.slashdot.org) into
 * HTML links.
 * <li> Converts plain text email addresses into HTML links.
 * </ul>
 */
public class SmartHTMLFormatter extends Format {

    /**
     * Should we convert line breaks to HTML line breaks?
     */
    private boolean doesConvertLineBreaks = true;

    /**
     * Should we convert double line breaks into paragraphs?
     */
    private boolean doesConvertParagraphs = true;

    /**
     * Pattern to search for a blank line (two or more consecutive line breaks).
     */
    private static Pattern lineBreakToParagraphPattern = Pattern.compile("\n\r?[\n\r]+");

    private static Pattern lineBreakToBRPattern = Pattern.compile("([^>])[\n\r]");

    /**
     * Should we validate email addresses and make them hyperlinks?
     */
    private boolean doesLinkifyEmailAddresses = true;

    /**
     * A pattern for matching email addresses.
     */
    private static Pattern emailAddressToMailtoPattern =
        Pattern.compile("(^|[^:\\w\\.\\-])([\\w\\.\\-]+@[\\w\\.\\-]+[\\w])");

    /**
     * Should we find URLs and make them hyperlinks?
     */
    private boolean doesLinkifyURLs = true;

    /**
     * A pattern for matching host names starting with www. that have no protocol.
     */
    private static Pattern wwwToHTTPPattern = Pattern.compile("([^/@])www\\.");

    /**
     * The link body replacement pattern, by default the host and path ($3$4), but can be anything you want.
     */
    private String linkBodyReplacementPattern = "$3$4";

    /**
     * The optional target of links (i.e., _new, _blank, etc.).
     */
    private String linkTarget;

    /**
     * A pattern for matching http URL addresses.
     */
    private static Pattern httpToHyperlinkPattern =
        Pattern.compile("(^|\\G|[^\"'=])" +  // start of input, end of previous match (\G), or a character other than a quote or =
            "([a-z]{3,6}://)" + // protocol
            "(\\w[\\w-.]+\\w)" + // host
            "(/[\\w\\.\\-/\\_\\~:]+[\\w/])?" + // optional path (starts with a / and must end with a word character or /)
            "([\\?\\#][\\w&;#=%]*)?" + // optional arguments
            "([,. <\n\r\t]?([ <\n\r\t]|\\z))"); // exclude trailing punctuation

    public StringBuffer format(Object obj, StringBuffer toAppendTo,
                               FieldPosition pos) {

        String out = (String) obj;

        if (out == null || out.length() == 0) {
            return toAppendTo;
        }

        if (doesLinkifyEmailAddresses) {
            out = emailAddressToMailtoPattern.matcher(out).replaceAll("$1<a href=\"mailto:$2\">$2</a>");
        }

        if (doesConvertParagraphs) {
            out = "<p>"
                  + lineBreakToParagraphPattern.matcher(out).replaceAll("</p>\n<p>")
                  + "</p>";
        }

        if (doesConvertLineBreaks) {
            if (doesConvertParagraphs) {
                out = lineBreakToBRPattern.matcher(out).replaceAll("$1<br />\n");
            } else {
                out = out.replaceAll("\n", "<br />\n");
            }
        }

        if (doesLinkifyURLs) {

            out = wwwToHTTPPattern.matcher(out).replaceAll("$1http://www.");

            StringBuffer replacePattern = new StringBuffer("$1<a href=\"$2$3$4$5\" title=\"$2$3$4$5\"");

            if (linkTarget != null) {
                replacePattern.append(" target=\"").append(quoteReplaceString(linkTarget)).append("\"");
            }

            replacePattern.append(">").append(linkBodyReplacementPattern).append("</a>$6");

            out = httpToHyperlinkPattern.matcher(out).replaceAll(replacePattern.toString());
        }

        out = out.replaceAll("<([^/a-zA-Z])", "&lt;$1");

        return toAppendTo.append(out);
    }

    private static String quoteReplaceString(String s) {
        return s.replaceAll("\\$", "\\\\\\$");
    }

    public Object parseObject(String source, ParsePosition pos) {

		if (pos == null) {

			throw new IllegalArgumentException("ParsePosition was null.");

		} else {

			return null;

		}

	}

    public boolean doesConvertLineBreaks() {
        return doesConvertLineBreaks;
    }

    public void setDoesConvertParagraphs(boolean doesConvertParagraphs) {
        this.doesConvertParagraphs = doesConvertParagraphs;
    }

    public boolean doesConvertParagraphs() {
        return doesConvertParagraphs;
    }

    public void setDoesConvertLineBreaks(boolean doesConvertLineBreaks) {
        this.doesConvertLineBreaks = doesConvertLineBreaks;
    }

    public boolean doesLinkifyEmailAddresses() {
        return doesLinkifyEmailAddresses;
    }

    public void setDoesLinkifyEmailAddresses(boolean doesLinkifyEmailAddresses) {
        this.doesLinkifyEmailAddresses = doesLinkifyEmailAddresses;
    }

    public boolean doesLinkifyURLs() {
        return doesLinkifyURLs;
    }

    public void setDoesLinkifyURLs(boolean doesLinkifyURLs) {
        this.doesLinkifyURLs = doesLinkifyURLs;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }

    public static void main(String[] args) {

        SmartHTMLFormatter instance = new SmartHTMLFormatter();

        instance.setLinkTarget("_new");

        String text = "This is some HTML text.\n\nThis is a new paragraph.\nA line break." +
            "\n\nThis has a link in it to www.slashdot.org.  And an email address: jdoe@mail.example." +
            "\n\nAnother link: http://mysite.example/test.php?index=123&that=the_other." +
            "\n\nbye.Were <em>you</em> aware that a < b?  Me neither..." +
            "\n\nAlso visit www.cnn.com\nthis\nis\nthe\nend.";

        String out = instance.format(text);

        System.out.println(out);
    }

    public String getLinkBodyReplacementPattern() {
        return linkBodyReplacementPattern;
    }

    public void setLinkBodyReplacementPattern(final String linkBodyReplacementPattern) {
        this.linkBodyReplacementPattern = linkBodyReplacementPattern;
    }
}
