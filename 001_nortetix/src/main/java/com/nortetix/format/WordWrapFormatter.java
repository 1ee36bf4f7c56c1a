/*
 * Wraps a String into lines by inserting a break string, such as a newline or an HTML <br>, once a
 * target line width is reached at whitespace, or at a hard width even mid-word. The factory
 * methods and setters set the templates, widths and HTML awareness, and format then makes one pass
 * over the input, appending the wrapped text to the caller's buffer. After each break, the
 * whitespace that follows is dropped and an indent template is appended. setIndentTemplate works
 * out the indent's display width in advance, so the line counter can start each new line from it.
 */
package com.nortetix.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * A formatter than wraps some delimited text into lines not exceeding a max length.
 */
public class WordWrapFormatter extends Format
{
    /**
     * Appended raw after every break, while its counted width lives in indentTemplateCharCount;
     * only setIndentTemplate keeps the two in step.
     */
    private String indentTemplate;
    private int indentTemplateCharCount;
    private String breakTemplate;
    private boolean isHtmlAware;
    private int wrapLength;
    /**
     * Hard limit: once the counted line reaches this, a break is forced even inside a word, so
     * Integer.MAX_VALUE turns hard breaking off.
     */
    private int strictMaxLength;

    /**
     * When true, the whitespace skip after a break also consumes newlines, so runs of blank lines
     * collapse into one break.
     */
    private boolean stripMultipleLineBreaks = true;

    public WordWrapFormatter() {
        indentTemplate = "";
        breakTemplate = "\n";
        isHtmlAware = false;
        wrapLength = 70;
        strictMaxLength = Integer.MAX_VALUE;
    }

    /**
     * Keeps the default wrap width of 70 and leaves strictMaxLength at Integer.MAX_VALUE, so HTML
     * output only ever breaks at whitespace, and tags are not counted.
     */
    public static WordWrapFormatter getHtmlInstance() {
        WordWrapFormatter result = new WordWrapFormatter();
        result.setBreakTemplate("<br>");      // The default HTML line break
        result.setIndentTemplate(null);       // Not indented by default
        result.setHtmlAware(true);            // Overwrite isHtmlAware flag (false by default)
        return result;
    }

    /**
     * Breaks at the first whitespace once 60 characters are on the line, and forces a break at 70,
     * so an unbroken run of text is cut after its 70th counted character.
     */
    public static WordWrapFormatter getPlainTextInstance() {
        WordWrapFormatter result = new WordWrapFormatter();
        result.setBreakTemplate("\n");      // The plain text line break
        result.setHtmlAware(false);         // Not HTML aware
        result.setIndentTemplate(null);     // Not indented by default
        result.setWrapLength(60);           // Set at 60 chars per line
        result.setStrictMaxLength(70);      // Exceed wrap position up to 70 chars to find a decent wrapping point
        return result;
    }
    
    /**
     * format
     * 
     * @see java.text.Format#format(java.lang.Object,java.lang.StringBuffer,java.text.FieldPosition)
     */
    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
    {
        // A null input leaves the buffer untouched, and any input that is not a String fails on
        // the cast below; the FieldPosition is not used.
        if (obj == null) {
            return toAppendTo;
        }

        String s = (String) obj;

        int len = s.length();
        // charCount is the width of the current output line, and lastAppendedIndex marks the start
        // of input not yet copied, so text is copied in chunks at each break rather than one
        // character at a time.
        int charCount = 0;
        int lastAppendedIndex = 0;
        boolean didBreak = false;
        for (int i=0; i<len; i++)
        {
            char c = s.charAt(i);

            // Ignore content in HTML tags
            if (isHtmlAware && c == '<') {
                System.out.println("Found opening HTML tag at " + i);
                // Moves to the closing '>' without counting, so a whole tag adds only one to
                // charCount through the increment at the bottom of the loop; an unclosed tag runs
                // to the end of the input.
                while (s.charAt(i) != '>') {
                    if (++i == len) break;
                }
            }

            // Keep existing line breaks
            else if (c == '\n') {
                // Copies the pending text up to the newline, then advances past it so the
                // whitespace skip below starts after the newline.
                toAppendTo.append(s.substring(lastAppendedIndex, i++));
                toAppendTo.append('\n');
                didBreak = true;
            }

            // Line needs wrapping
            else if ((charCount >= wrapLength && Character.isWhitespace(c))
                || (charCount >= strictMaxLength))
            {
                // The character at i is not copied here: if it is whitespace the skip below drops
                // it, otherwise it begins the next line. With wrapLength 60, the first space met
                // once 60 characters are on the line takes this branch.
                toAppendTo.append(s.substring(lastAppendedIndex, i));
                toAppendTo.append(breakTemplate);
                didBreak = true;
            }

            if (didBreak) {

                // Keep skipping any whitespace until we find non-whitespace
                while (i<len && Character.isWhitespace(s.charAt(i))
                   && (s.charAt(i) != '\n' || stripMultipleLineBreaks)) {
                    i++;
                }
                // Steps back one so that the loop's own increment lands on the first
                // non-whitespace character.
                i--;

                // Append the indent template
                toAppendTo.append(indentTemplate);

                // The next chunk starts after the skipped whitespace, so that whitespace is left
                // out of the output.
                lastAppendedIndex = i+1;
                // The new line begins with the indent's width already counted, for example 4 for
                // an indent written as \t.
                charCount = indentTemplateCharCount;
                didBreak = false;
            }
            else {
                charCount++;
            }
        }

        // Append remainder of string
        toAppendTo.append(s.substring(lastAppendedIndex));
        return toAppendTo;
    }

    /** parse
     * 
     * @see java.text.Format#parseObject(java.lang.String,java.text.ParsePosition)
     */
    @Override
    public Object parseObject(String source, ParsePosition pos) {
        return null;
    }
    
    /**
     * @return Returns the indentTemplate.
     */
    public String getIndentTemplate() {
        return indentTemplate;
    }
    
    /**
     * @param indentTemplate The indentTemplate to set.
     */
    public void setIndentTemplate(String indentTemplate) {
        this.indentTemplate = indentTemplate;
        if (indentTemplate != null) {
            
            // Allow for the use of the escaped &nbsp; to designate non-breaking spaces or
            // the escaped tab designator \\t
            String decodedTemplate = indentTemplate.replaceAll("&nbsp;", " ");
            // The pattern matches a literal backslash followed by t and counts it as four spaces,
            // so a template typed as &nbsp;&nbsp;\t gives a width of 2 + 4 = 6. Only the count
            // uses the decoded form; the raw template is what format appends.
            decodedTemplate = decodedTemplate.replaceAll("\\\\t", "    ");
            indentTemplateCharCount = decodedTemplate.length();
        } else {
            // A null template is stored as empty, so format can append it without a check.
            this.indentTemplate = "";
            indentTemplateCharCount = 0;
        }
    }
    
    /**
     * @return Returns the breakTemplate.
     */
    public String getBreakTemplate() {
        return breakTemplate;
    }
    
    /**
     * @param breakTemplate The breakTemplate to set.
     */
    public void setBreakTemplate(String breakTemplate) {
        this.breakTemplate = breakTemplate;
    }

    public void setHtmlAware(boolean htmlAware) {
        isHtmlAware = htmlAware;
    }

    public void setWrapLength(int wrapLength) {
        this.wrapLength = wrapLength;
    }

    public void setStrictMaxLength(int strictMaxLength) {
        this.strictMaxLength = strictMaxLength;
    }

    /**
     * Wraps a sample with long words, embedded newlines and an HTML link at width 65 with a hard
     * limit of 75, and prints the HTML-aware result.
     */
    public static void main(String[] args) {
        System.out.println("");
        
        String body = "Instructions and Positions:"
            +" instructions & positions. This instructions field has line breaks innit.  Long amounts of text.  Text should be wrapped."
            +"  instructions & positions. This instructions field has line breaks innit.  Long amounts of text.  Text should be wrapped."
            +"  instructions & positions. Supercalifragilisticexpialidocious! Supercalifragilisticexpialidocious! Supercalifragilisticexpialidocious! This instructions field has line breaks innit.  Long amounts of text.  Text should be wrapped.  instructions & positions."
            +" This instructions field has line breaks innit.  Long amounts of text.  Text should be wrapped.  instructions & positions. This instructions field has line breaks innit.  Long amounts of text.  Text should be wrapped.  instructions & positions. Supercalifragilisticexpialidocious! Supercalifragilisticexpialidocious! Supercalifragilisticexpialidocious! This instructions field has line breaks innit.  Long amounts of text.  Text should be wrapped.  instructions & positions.\nThis instructions field has line breaks innit.  Long amounts of text.  Text should be wrapped."
            +"This instructions field has line breaks innit.  Long amounts of text.  Text should be wrapped.  instructions & positions. <a href=\"https://www.vendor.example/foo\">This is a link to a long URL</a>.  If HTML aware, the formatter should not include the length of the URL."
            +"This instructions field has line breaks innit.  Long amounts of text.  Text should be wrapped.  instructions & positions."
            +" Publications: n/a\n"
            +"Recruiter Fax: 555 010 0199\n"
            +"Ad Dates: 1/2/32\n"
            +"Response Information: quo lipsum ipsum bitty bam bam.\n"
            +"adStyle: \n"
            +"Attachment.filename: base64.php\n"
            +"Recruiter Phone: 555 010 0199\n"
            +"0.0.6.4.6.0.1.1.1.0: bla\n"
            +"Attachment.mimetype: application/octet-stream\n"
            +"Recruiter Email: jdoe@vendor.example";

        WordWrapFormatter instance = new WordWrapFormatter();
        instance.isHtmlAware = false;
        instance.setWrapLength(65);
        instance.setStrictMaxLength(75);
        instance.setBreakTemplate("\n");
        instance.setIndentTemplate(null);
        System.out.println("\n==== HTML-AWARE ===\n");
        instance.setHtmlAware(true);
        System.out.println(instance.format(body));
        
    }
    public boolean isStripMultipleLineBreaks() {
        return stripMultipleLineBreaks;
    }
    
    public void setStripMultipleLineBreaks(final boolean stripMultipleLineBreaks) {
        this.stripMultipleLineBreaks = stripMultipleLineBreaks;
    }

    public int getWrapLength() {
        return wrapLength;
    }
}
