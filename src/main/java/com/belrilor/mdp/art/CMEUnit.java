package com.belrilor.mdp.art;

import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.impl.ComparatorImpl;
import com.belrilor.mdp.util.StringParser;
import com.belrilor.mdp.util.TypeConversions;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Model class for a CME unit such as an article, a case, or the title itself.
 * 
 * A unit is made of the topics of its title that carry the unit id: an
 * introduction, a synopsis, a Control topic with the unit settings, and the
 * test and survey questions.
 */
public abstract class CMEUnit extends Data {


    /**
     * The possible values of the feedback to the user, which the title tells us using
     * attributes in the Control topic: a popup window with an image, or a popup
     * window with text.
     */
    public static final int FEEDBACK_NONE = 0;
    public static final int FEEDBACK_IMAGE = 1;
    public static final int FEEDBACK_TEXT = 2;


    /**
     * The possible values of the unit status. Each value is an index into
     * statusStrings.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_OPENED = 1;
    public static final int STATUS_SKIPPED = 2;
    public static final int STATUS_ACTIVE = 3;
    public static final int STATUS_QUEUED = 4;
    public static final int STATUS_SUBMITTED = 5;
    public static final int STATUS_COMPLETED = 6;
    public static final int STATUS_EXPIRED = 7;


    /**
     * The possible values of the unit type.
     */
    public static final int UNIT_TYPE_ARTICLE = 0;
    public static final int UNIT_TYPE_CASE = 1;
    public static final int UNIT_TYPE_TITLE = 2;


    /**
     * The possible values for the TopicType attribute of a topic
     */
    public static final String TOPIC_TYPE_SRC_ACCR = "SourceAndAccreditation";
    public static final String TOPIC_TYPE_SYNOPSIS = "Synopsis";
    public static final String TOPIC_TYPE_QUESTION = "Question";
    public static final String TOPIC_TYPE_SURVEY = "Survey";
    public static final String TOPIC_TYPE_CONTROL = "Control";
    public static final String TOPIC_TYPE_CONTENT = "Content";


    /**
     * Predefined attribute keys used to query topics. These are the attributes
     * found on the Control topic.
     */
    public static String KEY_TITLE = "CMETitle";
    public static String KEY_UNIT_ID = "CMEUnitID";
    public static String KEY_UNIT_TYPE = "UnitType";
    public static String KEY_PROVIDER = "Provider";
    public static String KEY_SPECIALTIES = "Specialties";
    public static String KEY_TOPIC_TYPE = "CMETopicType";
    public static String KEY_CAN_CHANGE_ANSWERS = "CanChangeAnswers";

    protected static String VALUE_ARTICLE = "Vignette";
    protected static String VALUE_CASE = "Case Based";
    protected static String VALUE_TITLE = "DCP";

    public static String KEY_COMPL_CORR_ANSWERS = "CompletionCorrectAnswers";
    public static String KEY_COMPL_QUESTIONS = "CompletionQuestions";
    public static String KEY_COMPL_SURVEY = "CompletionSurveyQuestions";
    public static String KEY_COMPL_SURVEY_IS_MUST = "CompletionSurveyIsMust";
    public static String KEY_RELEASE_DATE = "ReleaseDate";
    public static String KEY_EXPIRATION_DATE = "ExpiryDate";
    public static String KEY_IS_SEQ_CONTROLLED = "IsSequenceControlled";
    public static String KEY_IS_TIMED = "IsTimed";
    public static String KEY_QUESTION_PROMPT = "QuestionPrompt";
    public static String KEY_BAD_ANSWER_FEEDBACK = "WrongAnswerBehaviour";
    public static String KEY_GOOD_ANSWER_FEEDBACK = "RightAnswerBehaviour";

    protected static String VALUE_NO_POPUP = "nopopup";
    protected static String VALUE_INCORRECT_IMAGE_POPUP = "incorrectImagepopup";
    protected static String VALUE_SHOW_WRONG_ANSWER_POPUP = "showWrongAnswerpopup";
    protected static String VALUE_CORRECT_IMAGE_POPUP = "correctImagepopup";
    protected static String VALUE_SHOW_CORRECT_ANSWER_POPUP = "showCorrectAnswerpopup";


    /**
     * Predefined attribute keys used to query topics. These are the attributes
     * found on the individual topics.
     */
    public static String KEY_AVAILABLE_TIME = "AvailableTime";
    public static String KEY_CORRECT_OPTIONS = "CorrectOptions";
    public static String KEY_DISPLAY_NUMBER = "DisplayNumber";
    public static String KEY_SEQUENCE_NUMBER = "SequenceNumber";
    public static String KEY_DISPLAY_ANSWERS = "DisplayOptions";
    public static String KEY_HAS_SURVEY = "HasSurvey";
    public static String KEY_QUESTION_COUNT = "NoOfQuestions";
    public static String KEY_SURVEY_COUNT = "NoOfSurveyQuestions";

    public static String KEY_PASSTHROUGH_PREFIX = "X-";

    private static final String SURVEY_PREFIX = "Survey_";
    private static final String TEST_PREFIX = "QandA_";

    public static String[] statusStrings = {
        "New",
        "Opened",
        "Skipped",
        "Active",
        "Submitting",
        "Submitted",
        "Completed",
        "Expired",
    };

    public static String[] typeStrings = { "Article", "Case", "Title" };


    protected String documentId;            // the id of the title
    protected String id;                    // the id of the unit
    protected String provider;              // may be null
    protected String[] specialties;
    protected int status;
    protected int type;                     // article, case or title
    protected Topic controlTopic;           // topic with general information
    protected Reference[] testQuestions;    // reference to each test topic
    protected Reference[] surveyQuestions;  // reference to each survey topic
    boolean answerCountAccurate = false;
    int correctTestAnswerCount = 0;
    int testAnswerCount = 0;
    int surveyAnswerCount = 0;

    protected Vector answers = new Vector();
    protected Topic[] topics;


    /**
     * Utility constructor.
     */
    protected CMEUnit() {
    }


    /**
     * Returns the document id of the CME unit.
     */
    public String getDocumentId() {
        return documentId;
    }


    /**
     * Returns the id of the CME unit.
     */
    public String getId() {
        return id;
    }


    /**
     * Returns the provider for the CME unit. The attribute might not be present,
     * in which case we return null.
     */
    public String getProvider() {
        return provider;
    }


    /**
     * Returns the specialties for which the CME unit will give credits.
     */
    public String[] getSpecialties() {
        return specialties;
    }


    /**
     * Returns the status of the CME unit as an equivalent int. This tells if
     * the unit has not been opened yet, it is active, or completed.
     */
    public int getStatus() {
        return status;
    }


    /**
     * Returns the string value corresponding to the status as a human-readable
     * text.
     */
    public String getStatusString() {
        // Status is kept in range by setStatus, but the field is also set directly, for example by
        // mergeFrom, so the range is checked again here.
        return status >= 0 && status < statusStrings.length ?
            statusStrings[status] : "Invalid";
    }


    /**
     * Given a text status, returns the numeric status from the statusStrings
     * array. The comparison is case sensitive; if the value cannot be found in
     * the array, returns -1.
     */
    public static int getStatus(String statusString) {
        // Note that statusStrings has eight entries, and index 4 reads "Submitting" although the
        // constant at 4 is STATUS_QUEUED.
        for (int i = 0, n = statusStrings.length; i < n; i++) {
            if (statusStrings[i].equals(statusString)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Sets the status of the CME unit. Values outside the valid range are
     * ignored.
     */
    public void setStatus(int status) {
        if (status >= 0 && status < statusStrings.length) {
            this.status = status;
        }
    }


    /**
     * Returns the type of the CME unit as an equivalent int. This tells if the
     * unit is an article, a case, or the title itself.
     */
    public int getType() {
        return type;
    }


    /**
     * Returns the string value corresponding to the type as a human-readable
     * text.
     */
    public String getTypeString() {
        return type >= 0 && type < typeStrings.length ?
            typeStrings[type] : "Invalid";
    }


    /**
     * Returns true if the unit allows the user to change her answers, as stored
     * in the Control topic. Defaults to true.
     */
    public boolean canChangeAnswers() {
        checkInit(8388608);
        return TypeConversions.stringToBoolean(
            controlTopic.getAttribute(KEY_CAN_CHANGE_ANSWERS), true);
    }


    /**
     * Returns true if the unit requires the answers in the order they were shown.
     */
    public boolean isSequenceControlled() {
        checkInit(8388608);
        return TypeConversions.stringToBoolean(
            controlTopic.getAttribute(KEY_IS_SEQ_CONTROLLED));
    }


    /**
     * Returns true if the unit is timed.
     */
    public boolean isTimed() {
        checkInit(8388608);
        return TypeConversions.stringToBoolean(
            controlTopic.getAttribute(KEY_IS_TIMED));
    }


    /**
     * Tells if the unit has a survey. This is computed from the survey topics
     * rather than read from the HasSurvey attribute.
     */
    public boolean hasSurvey() {
        checkInit(8388608);
        return getSurveyQuestionCount() > 0;
    }


    /**
     * Returns the number of test topics. This is computed from the topics rather
     * than read from the NoOfQuestions attribute.
     */
    public int getTestQuestionCount() {
        checkInit(8388608);
        return getTestQuestions().length;
    }


    /**
     * Returns the number of survey topics. This is computed from the topics rather
     * than read from the NoOfSurveyQuestions attribute.
     */
    public int getSurveyQuestionCount() {
        checkInit(8388608);
        return getSurveyQuestions().length;
    }


    /**
     * Returns the minimum number of test questions to answer.
     */
    public int getMinTestAnswerCount() {
        checkInit(8388608);
        return TypeConversions.stringToInt(
            controlTopic.getAttribute(KEY_COMPL_QUESTIONS));
    }


    /**
     * Returns the minimum number of test questions to answer correctly.
     */
    public int getMinCorrectAnswerCount() {
        checkInit(8388608);
        return TypeConversions.stringToInt(
            controlTopic.getAttribute(KEY_COMPL_CORR_ANSWERS));
    }


    /**
     * Returns the minimum number of survey questions to answer. If the
     * CompletionSurveyQuestions attribute is missing, CompletionSurveyIsMust
     * is used instead.
     */
    public int getMinSurveyAnswerCount() {
        checkInit(8388608);
        String s = controlTopic.getAttribute(KEY_COMPL_SURVEY);
        // CompletionSurveyIsMust is read as a number here, not as a boolean.
        if (s == null) {
            s = controlTopic.getAttribute(KEY_COMPL_SURVEY_IS_MUST);
        }
        return TypeConversions.stringToInt(s);
    }


    /**
     * Returns the date the unit becomes available, as stored in the Control topic.
     */
    public Date getReleaseDate() {
        checkInit(8388608);
        return TypeConversions.stringToDate_yyyyMMdd(
            controlTopic.getAttribute(KEY_RELEASE_DATE));
    }


    /**
     * Returns the date the unit will become unavailable, as stored in the Control
     * topic.
     */
    public Date getExpirationDate() {
        checkInit(8388608);
        return TypeConversions.stringToDate_yyyyMMdd(
            controlTopic.getAttribute(KEY_EXPIRATION_DATE));
    }


    /**
     * Tells if the unit is no longer valid for submission based on the expiration
     * date.
     */
    public boolean isExpired() {
        // Assumes an expiration date exists. The result of parsing a missing or bad ExpiryDate is
        // whatever stringToDate_yyyyMMdd returns.
        return getExpirationDate().getTime() < System.currentTimeMillis();
    }


    /**
     * Returns the feedback to the user on correct answer as a numeric value.
     */
    public int getCorrectAnswerFeedback() {
        checkInit(8388608);
        String feedback = controlTopic.getAttribute(KEY_GOOD_ANSWER_FEEDBACK);
        // Any attribute value other than the two known popups, including a missing one, gives
        // FEEDBACK_NONE.
        return VALUE_CORRECT_IMAGE_POPUP.equals(feedback) ?
                FEEDBACK_IMAGE : VALUE_SHOW_CORRECT_ANSWER_POPUP.equals(feedback) ?
                        FEEDBACK_TEXT : FEEDBACK_NONE;
    }


    /**
     * Returns the feedback to the user on wrong answer as a numeric value.
     */
    public int getWrongAnswerFeedback() {
        checkInit(8388608);
        String feedback = controlTopic.getAttribute(KEY_BAD_ANSWER_FEEDBACK);
        return VALUE_INCORRECT_IMAGE_POPUP.equals(feedback) ?
                FEEDBACK_IMAGE : VALUE_SHOW_WRONG_ANSWER_POPUP.equals(feedback) ?
                        FEEDBACK_TEXT : FEEDBACK_NONE;
    }


    /**
     * Returns the prompt(s) to show between the question content and the answers.
     * The attribute has multiple values separated by a '~'.
     */
    public String[] getQuestionPrompts() {
        checkInit(8388608);
        return StringParser.split(controlTopic.getAttribute(KEY_QUESTION_PROMPT), "~");
    }


    /**
     * Returns the Control topic for a CME unit.
     */
    public Topic getControlTopic() {
        checkInit(8388608);
        return controlTopic;
    }


    /**
     * Returns the References for the CME topics with the given topic type, sorted
     * by sequence number. Test and survey questions are wrapped in a
     * CMEQuestionTopic, other topic types use the plain Topic.
     */
    protected Reference[] getReferences(String topicType) {
        // Topics are loaded lazily and only once. After that the array, even an empty one, is
        // reused for every topic type.
        if (topics == null) {
            loadTopics();
        }

        Vector refVector = new Vector();
        boolean questionTopic = TOPIC_TYPE_QUESTION.equals(topicType) ||
            TOPIC_TYPE_SURVEY.equals(topicType);
        for (int i = 0, n = topics.length; i < n; i++) {
            Topic topic = topics[i];
            if (topicType.equals(topic.getAttribute(KEY_TOPIC_TYPE))) {
                Reference ref;
                if (questionTopic) {
                    // Question and survey topics are wrapped, so the reference hands out a
                    // CMEQuestionTopic. Callers of getTestQuestions and getSurveyQuestions depend
                    // on that.
                    ref = new CMEQuestionTopic(this, topic).getReference();
                } else {
                    ref = topic.getReference();
                }
                refVector.addElement(ref);
            }
        }
        Reference[] refs = new Reference[refVector.size()];
        refVector.copyInto(refs);

        // Orders by the SequenceNumber attribute. Any exception while reading either value, such
        // as a missing topic, makes the pair compare as equal, so those references keep whatever
        // position the sort leaves them in.
        ArraysImpl.sort(refs, new ComparatorImpl() {
            public int compare(Object left, Object right) {
                int i = 0;
                try {
                    int sequenceLeft = TypeConversions.stringToInt(
                        ((Reference) left).getTopic().getAttribute(KEY_SEQUENCE_NUMBER));
                    int sequenceRight = TypeConversions.stringToInt(
                        ((Reference) right).getTopic().getAttribute(KEY_SEQUENCE_NUMBER));
                    // Plain subtraction. Sequence numbers are small positive values here, so the
                    // difference cannot overflow an int. Example: 3 and 5 give -2, so 3 sorts
                    // first.
                    i = sequenceLeft - sequenceRight;
                } catch (Exception e) {
                }
                return i;
            }
        });

        return refs;
    }


    /**
     * Returns the first topic in title order whose CMETopicType matches, unsorted, or null when
     * none matches.
     */
    protected Reference getReference(String topicType) {
        if (topics == null) {
            loadTopics();
        }
        for (int i = 0, n = topics.length; i < n; i++) {
            Topic topic = topics[i];
            if (topicType.equals(topic.getAttribute(KEY_TOPIC_TYPE))) {
                return topic.getReference();
            }
        }
        return null;
    }


    /**
     * Returns a Reference to the Intro topic if we have one.
     */
    public Reference getIntro() {
        return getReference(TOPIC_TYPE_SRC_ACCR);
    }


    /**
     * Returns a Reference to the Synopsis topic if we have one.
     */
    public Reference getMain() {
        return getReference(TOPIC_TYPE_SYNOPSIS);
    }


    /**
     * Returns a Reference to the first topic with type 'Control', or null if
     * there is none.
     */
    public Reference getContent() {
        return getReference(TOPIC_TYPE_CONTROL);
    }


    /**
     * Returns the references to all test topics, sorted by sequence number.
     */
    public Reference[] getTestQuestions() {
        // Cached after the first call and never rebuilt. Topics that change afterwards are not
        // picked up by this unit.
        if (testQuestions == null) {
            testQuestions = getReferences(TOPIC_TYPE_QUESTION);
        }
        return testQuestions;
    }


    /**
     * Returns the references to all survey topics, sorted by sequence number.
     */
    public Reference[] getSurveyQuestions() {
        if (surveyQuestions == null) {
            surveyQuestions = getReferences(TOPIC_TYPE_SURVEY);
        }
        return surveyQuestions;
    }


    /**
     * Returns the topic of type TOPIC_TYPE_QUESTION in the CME unit at the given
     * 1-based position. If there is none, it returns null.
     */
    public Reference getTestQuestion(int sequence) {
        return sequence > 0 && sequence <= getTestQuestionCount() ?
            getTestQuestions()[sequence - 1] : null;
    }


    /**
     * Returns the topic of type TOPIC_TYPE_SURVEY in the CME unit at the given
     * 1-based position. If there is none, it returns null.
     */
    public Reference getSurveyQuestion(int sequence) {
        return sequence > 0 && sequence <= getSurveyQuestionCount() ?
            getSurveyQuestions()[sequence - 1] : null;
    }


    /**
     * Returns a Reference to the first test or survey question which doesn't yet
     * have an answer. We look first for test questions, then for survey questions.
     */
    public Reference getFirstUnansweredQuestion() {
        // Test questions are always scanned before survey questions, so an unanswered test
        // question wins over an unanswered survey question.
        for (int i = 1, n = getTestQuestionCount(); i <= n; i++) {
            Topic questionTopic = getTestQuestion(i).getTopic();
            CMEAnswer answer = getAnswer(questionTopic);
            if (answer == null) {
                return getTestQuestion(i);
            }
        }
        for (int i = 1, n = getSurveyQuestionCount(); i <= n; i++) {
            Topic questionTopic = getSurveyQuestion(i).getTopic();
            CMEAnswer answer = getAnswer(questionTopic);
            if (answer == null) {
                return getSurveyQuestion(i);
            }
        }
        return null;
    }


    /**
     * Returns the topic which has the sequence number immediately higher than the
     * sequence number of the given topic. If the given topic is of type test and
     * it has the highest sequence number, then we return the first survey topic if
     * there is one, and otherwise null.
     */
    public Reference getNextQuestion(Topic topic) {
        Reference ref = null;
        // Relies on the SequenceNumber being the 1-based position among topics of the same type. A
        // test question with sequence equal to the test count moves on to survey question 1.
        int sequence = TypeConversions.stringToInt(topic.getAttribute(KEY_SEQUENCE_NUMBER));
        if (TOPIC_TYPE_QUESTION.equals(topic.getAttribute(KEY_TOPIC_TYPE))) {
            if (sequence < getTestQuestionCount()) {
                ref = getTestQuestion(sequence + 1);
            } else if (hasSurvey()) {
                ref = getSurveyQuestion(1);
            }
        } else {
            // A sequence of 0 or less, for example from a missing attribute, yields null rather
            // than survey question 1.
            if (sequence > 0 && sequence < getSurveyQuestionCount()) {
                ref = getSurveyQuestion(sequence + 1);
            }
        }
        return ref;
    }


    /**
     * Returns the topic which has the sequence number immediately lower than the
     * sequence number of the given topic. If the given topic is of type survey and
     * it has the lowest sequence number, then we return the last test topic if
     * there is one, and otherwise null.
     */
    public Reference getPreviousQuestion(Topic topic) {
        Reference ref = null;
        int sequence = TypeConversions.stringToInt(topic.getAttribute(KEY_SEQUENCE_NUMBER));
        if (TOPIC_TYPE_SURVEY.equals(topic.getAttribute(KEY_TOPIC_TYPE))) {
            if (sequence > 1) {
                ref = getSurveyQuestion(sequence - 1);
            } else {
                // On survey question 1, or a survey topic with no usable sequence, this steps back
                // to the last test question. When there are no tests that is getTestQuestion(0),
                // which is null.
                ref = getTestQuestion(getTestQuestionCount());
            }
        } else {
            if (sequence > 1) {
                ref = getTestQuestion(sequence - 1);
            }
        }
        return ref;
    }


    /**
     * Tells if we can still submit the CME unit. For this to be true, its status
     * must be below STATUS_QUEUED and it must not have expired.
     */
    public boolean canSubmit() {
        // This depends on the order of the STATUS constants. New, Opened, Skipped and Active can
        // submit; Queued and every later state cannot.
        return status < STATUS_QUEUED && !isExpired();
    }


    /**
     * Tells if we have answered enough questions to qualify for submission. This
     * validation consists of comparing the number of correct answers, the number
     * of answered test questions, and the number of answered survey questions
     * against the minimums for each of these metrics.
     */
    public boolean isReadyToSubmit() {
        // The counts are cached. setChoice and mergeFrom clear the flag so the next read recounts.
        // Any other change to answers leaves the old counts in place.
        if (!answerCountAccurate) {
            calculateAnswerCount();
        }
        return canSubmit() &&
            correctTestAnswerCount >= getMinCorrectAnswerCount() &&
            testAnswerCount >= getMinTestAnswerCount() &&
            surveyAnswerCount >= getMinSurveyAnswerCount();
    }


    /**
     * Returns the number of test questions that we have answered at this time.
     */
    public int getTestAnswerCount() {
        if (!answerCountAccurate) {
            calculateAnswerCount();
        }
        return testAnswerCount;
    }


    /**
     * Returns the number of survey questions that we have answered at this time.
     */
    public int getSurveyAnswerCount() {
        if (!answerCountAccurate) {
            calculateAnswerCount();
        }
        return surveyAnswerCount;
    }


    /**
     * Calculates the testAnswerCount and correctTestAnswerCount as well as the
     * surveyAnswerCount using the information in the answers array. Answers of
     * type 1 are test answers, all others are survey answers.
     */
    protected void calculateAnswerCount() {
        surveyAnswerCount = 0;
        testAnswerCount = 0;
        correctTestAnswerCount = 0;
        for (int i = 0, n = answers.size(); i < n; i++) {
            CMEAnswer answer = (CMEAnswer) answers.elementAt(i);
            // Type 1 marks a test answer; any other type is counted as survey. This matches the 1
            // and 2 that setChoice passes to addAnswer.
            if (answer.getType() == 1) {
                testAnswerCount++;
                if (answer.isCorrect()) {
                    correctTestAnswerCount++;
                }
            } else {
                surveyAnswerCount++;
            }
        }
        answerCountAccurate = true;
    }


    /**
     * Builds a sentence telling the user how many test and survey questions
     * she has to answer before the unit can be submitted.
     */
    public String getSubmitString() {
        StringBuffer progress = new StringBuffer("You have to answer");

        int minAnswer = getMinTestAnswerCount();
        int minCorrect = getMinCorrectAnswerCount();
        int minSurvey = getMinSurveyAnswerCount();
        int cntQuestion = getTestQuestionCount();
        int cntSurvey = getSurveyQuestionCount();

        // With no tests and no survey the text is just "You have to answer.".
        if (cntQuestion > 0) {
            // If the number of questions to answer is less than the number
            // which have to be correct, then we default to the correct case.
            if (minAnswer < minCorrect) {
                minAnswer = minCorrect;
            }

            if (minAnswer == cntQuestion) {
                progress.append(" all");
            } else {
                progress.append(" at least " + minAnswer);
            }
            progress.append(" questions");

            if (minCorrect == minAnswer) {
                progress.append(" correctly");
            } else {
                progress.append(", of which " + minCorrect + " correctly");
            }
        }

        // In case we have a survey we need to add a second phrase for it; if
        // we have test questions then we say whether the survey is mandatory
        // or optional, and if we don't then we just say how many we have to
        // complete.
        if (cntSurvey > 0) {
            if (cntQuestion > 0) {
                if (minSurvey == cntSurvey) {
                    progress.append("; the survey is mandatory");
                } else if (minSurvey == 0) {
                    progress.append("; the survey is optional");
                } else {
                    progress.append("; you have to answer at least " + minSurvey + " survey questions");
                }
            } else {
                // This branch runs with no test questions, so it continues the leading "You have
                // to answer" sentence directly.
                if (minSurvey == cntSurvey) {
                    progress.append(" all survey questions");
                } else if (minSurvey == 0) {
                    progress.append(" no questions; the survey is optional");
                } else {
                    progress.append(" at least " + minSurvey + " survey questions");
                }
            }
        }
        progress.append(".");
        return progress.toString();
    }


    /**
     * Loads the array of topics which belong to this CME unit. If the title is
     * not available, the array is empty.
     */
    private void loadTopics() {
        Title title = TitleManager.getInstance().getTitle(documentId);
        // With no title the topic array is empty, so every unit lookup finds nothing rather than
        // failing.
        topics = title == null ? new Topic[0] : title.getTopics(KEY_UNIT_ID, id);
    }

    /**
     * Copies the status and the answers from the given unit into this one.
     */
    public void mergeFrom(CMEUnit unit) {
        // Shares the given unit's answers Vector rather than copying it, so later changes show up
        // in both units.
        status = unit.status;
        answers = unit.answers;
        answerCountAccurate = false;
    }


    /**
     * Returns the answer for the given question topic. If missing, then
     * we return null.
     */
    public CMEAnswer getAnswer(Topic topic) {
        int sequence = TypeConversions.stringToInt(topic.getAttribute(KEY_SEQUENCE_NUMBER));
        // Any topic whose type is not Question is looked up as a survey answer (type 2).
        return TOPIC_TYPE_QUESTION.equals(topic.getAttribute(KEY_TOPIC_TYPE)) ?
            getAnswer(1, sequence) :
            getAnswer(2, sequence);
    }


    /**
     * Returns the text of the chosen option for the given question topic. If
     * missing, then we return an empty string.
     */
    public String getAnswerString(Topic topic) {
        CMEAnswer answer = getAnswer(topic);
        if (answer == null) {
            return "";
        }
        int option = answer.getOption();
        String optionStrings[] = StringParser.split(
            topic.getAttribute(KEY_DISPLAY_ANSWERS), "~");
        // Options are 1-based indexes into the '~' separated DisplayOptions. Example: option 2 of
        // "A~B~C" gives "B". Zero, negative or out of range values give "".
        return optionStrings != null && option > 0 && option <= optionStrings.length ?
            optionStrings[option - 1] : "";
    }


    /**
     * Returns the existing answer of the given type and sequence, or null if
     * not found.
     */
    protected CMEAnswer getAnswer(int type, int sequence) {
        // Linear search that returns the first match. If the Vector holds duplicates for one type
        // and sequence, later entries are never returned.
        for (int i = 0, n = answers.size(); i < n; i++) {
            CMEAnswer answer = (CMEAnswer) answers.elementAt(i);
            if (answer.getType() == type && answer.getSequence() == sequence) {
                return answer;
            }
        }
        return null;
    }


    /**
     * Sets the choice of the user for a multiple choice question or survey
     * topic.
     */
    public CMEAnswer setChoice(Topic topic, int choice) {
        return setChoice(topic, choice, (String) null);
    }


    public CMEAnswer setChoice(Topic topic, int choice, String text) {
        answerCountAccurate = false;
        int sequence = TypeConversions.stringToInt(
            topic.getAttribute(KEY_SEQUENCE_NUMBER));
        int correct = TypeConversions.stringToInt(
            topic.getAttribute(KEY_CORRECT_OPTIONS));
        // A test answer is correct only when the chosen option equals CorrectOptions read as one
        // int. Survey answers are always marked correct.
        return TOPIC_TYPE_QUESTION.equals(topic.getAttribute(KEY_TOPIC_TYPE)) ?
            addAnswer(1, sequence, new int[] { choice }, text,
                choice == correct) :
            addAnswer(2, sequence, new int[] { choice }, text, true);
    }


    /**
     * Sets a text answer of the user for a question topic. For test questions
     * the trimmed, lower case text is stored and the answer is correct if it
     * matches the CorrectOptions attribute, trimmed and in lower case. Returns
     * null if the text is null or empty.
     */
    public CMEAnswer setChoice(Topic topic, String choice) {
        // An empty or null text adds no answer and leaves the cached counts valid.
        if (choice == null || choice.length() == 0) {
            return null;
        }
        answerCountAccurate = false;
        int sequence = TypeConversions.stringToInt(
            topic.getAttribute(KEY_SEQUENCE_NUMBER));
        String correct = topic.getAttribute(KEY_CORRECT_OPTIONS);
        if (correct != null) {
            correct = correct.trim().toLowerCase();
        }
        return TOPIC_TYPE_QUESTION.equals(topic.getAttribute(KEY_TOPIC_TYPE)) ?
            addAnswer(1, sequence, null,
                choice = choice.trim().toLowerCase(), choice.equals(correct)) :
            addAnswer(2, sequence, null, choice, true);
    }


    /**
     * Creates a new answer and adds it to the answers vector. It is called from
     * the setChoice method with the appropriate parameters.
     */
    protected abstract CMEAnswer addAnswer(int type, int sequence,
            int[] options, String text, boolean correct);


    /**
     * Creates the xml string representing the CME unit based on the information
     * stored in the document: the user answers as well as the X- tags.
     */
    protected void appendXml(StringBuffer sb) {
        checkInit(8388608);

        // With no Control topic the unit writes nothing to the XML.
        if (controlTopic != null) {
            sb.append("    <cmeunit>\n");
            sb.append("      <id>");
            sb.append(id);
            sb.append("</id>\n");
            sb.append("      <state>");
            sb.append(getStatusString());
            sb.append("</state>\n");
            if (provider != null) {
                sb.append("      <provider>");
                sb.append(provider);
                sb.append("</provider>\n");
            }
            // Writes the Control topic's X- attributes at six spaces of indentation, between the
            // unit fields and the details element.
            appendXTags(controlTopic, 6, sb);

            sb.append("      <details>\n");
            sb.append("        <qanda>\n");
            for (int i = 1, n = getTestQuestionCount(); i <= n; i++) {
                Topic questionTopic = getTestQuestion(i).getTopic();
                appendAnswerXml(questionTopic, sb);
            }
            sb.append("        </qanda>\n");
            sb.append("        <survey>\n");
            for (int i = 1, n = getSurveyQuestionCount(); i <= n; i++) {
                Topic questionTopic = getSurveyQuestion(i).getTopic();
                appendAnswerXml(questionTopic, sb);
            }
            sb.append("        </survey>\n");

            sb.append("      </details>\n");
            sb.append("    </cmeunit>\n");
        }
    }


    /**
     * Adds the xml representation of a user answer for the given question topic.
     * A typical example would look like this:
     * 
     *         <qa>
     *           <qno>1</qno>
     *           <option>4</option>
     *           <status>1</status>
     *           <feedback>Informative text returned to the user</feedback>
     *           <x-objective>Hard mathematics</x-objective>
     *         </qa>
     * 
     */
    protected void appendAnswerXml(Topic questionTopic, StringBuffer sb) {
        CMEAnswer answer = getAnswer(questionTopic);
        if (answer != null) {
            sb.append("          <qa>\n");
            sb.append("            <qno>");
            sb.append(answer.getSequence());
            sb.append("</qno>\n");

            int option = answer.getOption();
            // An option of -1 means no numeric option, as with a text answer, so no option element
            // is written.
            if (option != -1) {
                sb.append("            <option>");
                sb.append(option);
                sb.append("</option>\n");
            }

            // Only test answers carry a correctness status; survey answers leave it out.
            if (answer.getType() == 1) {
                sb.append("            <status>");
                sb.append(answer.isCorrect() ? 1 : 0);
                sb.append("</status>\n");
            }

            String feedback = answer.getText();
            if (feedback != null) {
                sb.append("            <feedback>");
                // Free text and X- values are escaped. Ids and provider are appended as they stand.
                appendEscaped(feedback, sb);
                sb.append("</feedback>\n");
            }

            appendXTags(questionTopic, 12, sb);
            sb.append("          </qa>\n");
        }
    }


    /**
     * Appends the given text with the xml special characters escaped.
     */
    private static void appendEscaped(String text, StringBuffer sb) {
        for (int i = 0, n = text.length(); i < n; i++) {
            char c = text.charAt(i);
            // Quotes are not escaped. That is enough for element content, which is the only place
            // this is used.
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                default:
                    sb.append(c);
            }
        }
    }


    protected void appendXTags(Topic topic, int indentation, StringBuffer sb) {
        for (Enumeration e = topic.attributeKeys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            // The prefix check ignores case. The key is lowercased for the element name, while the
            // value is written with the xml special characters escaped.
            if (key.regionMatches(true, 0, "X-", 0, 2)) {
                for (int i = 0; i < indentation; i++) {
                    sb.append(' ');
                }
                sb.append('<');
                sb.append(key.toLowerCase());
                sb.append('>');
                appendEscaped(topic.getAttribute(key), sb);
                sb.append("</");
                sb.append(key.toLowerCase());
                sb.append(">\n");
            }
        }
    }
}
