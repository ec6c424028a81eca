/*
 * Holds one forum question with its author, its text, and its date and hour as separate strings.
 * dateObject can only be set, so the parsed Date cannot be read back through this class.
 */
package beldedor.solutions.teva.model;

import java.util.Date;

/**
 * One forum question. dateObject is not in the JSON: it is parsed from date and hour.
 */
public class QuestionModel {

    private int id;
    /**
     * tid and uid can be set but have no getters.
     */
    private int tid;
    private int uid;
    private String user;
    private String question;
    private String hour;
    private String date;
    /**
     * Null until setDateObject runs. Nothing keeps it in step with date and hour if they change
     * later.
     */
    private Date dateObject;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public void setTid(int tid) { this.tid = tid; }

    public void setUid(int uid) { this.uid = uid; }

    public String getUser() { return user; }

    public void setUser(String user) { this.user = user; }

    public String getQuestion() { return question; }

    public void setQuestion(String question) { this.question = question; }

    public String getHour() { return hour; }

    public void setHour(String hour) { this.hour = hour; }

    public String getDate() { return date; }

    public void setDate(String date) { this.date = date; }

    public void setDateObject(Date dateObject) { this.dateObject = dateObject; }
}
