/*
 * Parses a form link into a form type and its settings, then judges whether the item's text
 * answers it correctly. parse must run first: it sets formType, caption, answers and targetUrl,
 * which every is...() test, getCaption and isCorrect read. isCorrect picks a rule from the form
 * type, and for unordered answers it shares the mask field with containsAnswer.
 */
package com.belrilor.mdp.ui.browser;

import com.belrilor.mdp.util.KeyValueTokenizer;
import com.belrilor.mdp.util.StringParser;

/**
 * Form HTML Item
 */
public class FormItem extends HtmlItem {
    /**
     * Returns true if the target is a form field other than a single answer.
     */
    static boolean isEmbeddedField(String target) {
        // Any form link counts as embedded except one whose four type characters right after the
        // prefix are SIAN.
        return target.startsWith(FORM_PREFIX) && !target.startsWith(FORM_PREFIX + FORM_TYPE_SIAN);
    }

    /**
     * Extracts the form type and its key/value settings from the link.
     */
    void parse(String link) {
        // Set to 17 first; only buttons (18) and free-text answers (19) overwrite it.
        type = 17;

        if (link.startsWith(FORM_PREFIX)) {
            String s = link.substring(FORM_PREFIX.length());
            // Fewer than four characters after the prefix leave formType null, so every is...()
            // test returns false.
            if (s.length() > 3) {
                formType = s.substring(0, 4);
                KeyValueTokenizer kvPairs;
                // Settings start at index 5, skipping the one character after the type code; a
                // remainder of five characters or fewer gets an empty tokenizer.
                if (s.length() > 5) {
                    kvPairs = new KeyValueTokenizer(s.substring(5));
                } else {
                    kvPairs = new KeyValueTokenizer("");
                }
                if (isButton()) {
                    type = 18;
                    text = kvPairs.getValue(KEY_LABEL);
                    targetUrl = kvPairs.getValue(KEY_URL);
                    caption = kvPairs.getValue(KEY_INCORRECT);
                } else if (isSingleAnswer()) {
                    caption = kvPairs.getValue(KEY_INCORRECT);
                } else if (isFillInTheBlank()) {
                    answers = new String[]{kvPairs.getValue(KEY_ANSWER)};
                } else if (isFreeTextAnswer()) {
                    type = 19;
                } else /* multiple answers */ {
                    // Every other code, OLMA and ULMA among them, takes its expected answers from
                    // the options value, split by StringParser.
                    String options = kvPairs.getValue(KEY_OPTIONS);
                    if (options != null) {
                        StringParser st = new StringParser(options.trim());
                        answers = st.tokens();
                    }
                }
            }
        }
    }

    public boolean isSingleAnswer() {
        return FORM_TYPE_SIAN.equals(formType);
    }

    public boolean isFillInTheBlank() {
        return FORM_TYPE_FITB.equals(formType);
    }

    public boolean isOrderedMultipleAnswer() {
        return FORM_TYPE_OLMA.equals(formType);
    }

    public boolean isUnorderedMultipleAnswer() {
        return FORM_TYPE_ULMA.equals(formType);
    }

    public boolean isButton() {
        return FORM_TYPE_BUTN.equals(formType);
    }

    public boolean isFreeTextAnswer() {
        return FORM_TYPE_FTAN.equals(formType);
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return targetUrl;
    }

    public String getCaption() {
        // Falls back to a fixed message when the link had no incorrect setting.
        return caption == null ? "Incorrect..." : caption;
    }

    public boolean isCorrect() {
        boolean result;
        // Buttons and free-text answers are always correct; any other type with no expected
        // answers never is.
        if (isButton() || isFreeTextAnswer()) {
            result = true;
        } else if (answers == null || answers.length == 0) {
            result = false;
        } else {
            String answer = text;
            if (isFillInTheBlank()) {
                answer = answer.trim();
                result = answer.equalsIgnoreCase(answers[0]);
            } else {
                int count = 0;
                StringParser words;
                String word;
                if (isOrderedMultipleAnswer()) {
                    // Each non-empty word must equal the next expected answer, ignoring case. A
                    // wrong word or an extra word fails at once, and stopping short fails the
                    // final count check.
                    words = new StringParser(answer, ", ;"); // answers may be separated by commas, semicolons or spaces
                    while (words.hasMoreTokens()) {
                        word = words.nextToken();
                        if (word.length() > 0) {
                            if (count < answers.length && word.equalsIgnoreCase(answers[count])) {
                                count++;
                            } else {
                                return false;
                            }
                        }
                    }
                    result = count == answers.length;
                } else if (isUnorderedMultipleAnswer()) {
                    words = new StringParser(answer, ", ;");
                    // one bit per expected answer, cleared as each answer is found
                    mask = 0xFFFFFFFFFFFFFFFFL >>> 64 - answers.length;
                    while (words.hasMoreTokens()) {
                        word = words.nextToken();
                        if (word.length() > 0 && !containsAnswer(word)) {
                            return false;
                        }
                    }
                    // Correct only if every expected answer appeared; a repeated word clears the
                    // same bit again and does not fail.
                    result = mask == 0;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Clears the bit of the first case-insensitive match only, so duplicate expected answers need
     * separate words.
     */
    private boolean containsAnswer(String answer) {
        for (int i = 0; i < answers.length; i++) {
            if (answers[i].equalsIgnoreCase(answer)) {
                mask &= ~(1 << i);
                return true;
            }
        }
        return false;
    }

    private String formType;
    private String caption;
    private String[] answers;
    /**
     * Written in isCorrect and cleared bit by bit in containsAnswer; it means something only
     * during an unordered check.
     */
    private long mask;
    private String targetUrl;

    static String FORM_PREFIX = "artinart:FORM%";
    static String FORM_TYPE_SIAN = "SIAN";
    static String FORM_TYPE_FITB = "FITB";
    static String FORM_TYPE_OLMA = "OLMA";
    static String FORM_TYPE_ULMA = "ULMA";
    static String FORM_TYPE_BUTN = "BUTN";
    static String FORM_TYPE_FTAN = "FTAN";
    static String KEY_LABEL = "label";
    static String KEY_URL = "url";
    static String KEY_INCORRECT = "incorrect";
    static String KEY_ANSWER = "answer";
    static String KEY_OPTIONS = "options";
}
