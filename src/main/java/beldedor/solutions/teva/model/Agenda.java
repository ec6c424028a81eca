/*
 * Holds one agenda entry as plain fields, filled one by one through setters by the code that
 * parses the server answer. Dates and times stay as the server's strings, and the timezone type
 * and name are kept apart for the start and for the end. Many fields, such as eventId, language,
 * location, comments and the button name and URL, have only setters, so they cannot be read back
 * through this class. Nothing is checked or derived here: every getter returns exactly what was
 * last set, and a field never set stays null, 0 or false.
 */
package beldedor.solutions.teva.model;

import java.util.ArrayList;

/**
 * One agenda entry of obteneragenda. dates, eventName and questions come from the top level of
 * the answer, so every entry carries the same values.
 */
public class Agenda {

    private int id;
    private int eventId;
    private String language;
    private String title;
    private String description;
    private String location;
    private String date;
    private String startDate;
    /**
     * The timezone type is an int kept next to the zone name. The class never uses it to convert
     * startDate, and it has no getter.
     */
    private int startDateTimezoneType;
    private String startDateTimeZone;
    private String endDate;
    private int endDateTimezoneType;
    private String endDateTimezone;
    private String buttonName;
    private String buttonUrl;
    /**
     * The speaker fields are all Strings, so an id sent as a number must be turned into text
     * before it is set.
     */
    private String speakersId;
    private String speakersName;
    private String speakerLastName;
    private String speakersCompany;
    /**
     * Kept as text, so a caller that draws stars from it must parse it and cope with text that is
     * not a number.
     */
    private String rating;
    private String comments;
    private String speakersImage;
    private String locationImage;
    private String locationName;
    private int locationId;
    /**
     * Read through isShowButton. The button's name and URL it refers to have setters only.
     */
    private boolean showButton;
    private boolean showStars;
    /**
     * getDates returns this list itself, not a copy, so a caller that edits it changes this
     * entry's list. It is null until setDates runs.
     */
    private ArrayList<String> dates;
    private String eventName;
    /**
     * A flag, not a list of questions: isQuestions only reports whether it was set true.
     */
    private boolean questions;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public void setEventId(int eventId) { this.eventId = eventId; }

    public void setLanguage(String language) { this.language = language; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public void setLocation(String location) { this.location = location; }

    public String getDate() { return date; }

    public void setDate(String date) { this.date = date; }

    public String getStartDate() { return startDate; }

    public void setStartDate(String startDate) { this.startDate = startDate; }

    public void setStartDateTimezoneType(int startDateTimezoneType) { this.startDateTimezoneType = startDateTimezoneType; }

    public void setStartDateTimeZone(String startDateTimeZone) { this.startDateTimeZone = startDateTimeZone; }

    public String getEndDate() { return endDate; }

    public void setEndDate(String endDate) { this.endDate = endDate; }

    public void setEndDateTimezoneType(int endDateTimezoneType) { this.endDateTimezoneType = endDateTimezoneType; }

    public void setEndDateTimezone(String endDateTimezone) { this.endDateTimezone = endDateTimezone; }

    public void setButtonName(String buttonName) { this.buttonName = buttonName; }

    public void setButtonUrl(String buttonUrl) { this.buttonUrl = buttonUrl; }

    public void setSpeakersId(String speakersId) { this.speakersId = speakersId; }

    public String getSpeakersName() { return speakersName; }

    public void setSpeakersName(String speakersName) { this.speakersName = speakersName; }

    public String getSpeakerLastName() { return speakerLastName; }

    public void setSpeakerLastName(String speakerLastName) { this.speakerLastName = speakerLastName; }

    public String getSpeakersCompany() { return speakersCompany; }

    public void setSpeakersCompany(String speakersCompany) { this.speakersCompany = speakersCompany; }

    public String getRating() { return rating; }

    public void setRating(String rating) { this.rating = rating; }

    public void setComments(String comments) { this.comments = comments; }

    public String getSpeakersImage() { return speakersImage; }

    public void setSpeakersImage(String speakersImage) { this.speakersImage = speakersImage; }

    public void setLocationImage(String locationImage) { this.locationImage = locationImage; }

    public String getLocationName() { return locationName; }

    public void setLocationName(String locationName) { this.locationName = locationName; }

    public int getLocationId() { return locationId; }

    public void setLocationId(int locationId) { this.locationId = locationId; }

    public boolean isShowButton() { return showButton; }

    public void setShowButton(boolean showButton) { this.showButton = showButton; }

    public boolean isShowStars() { return showStars; }

    public void setShowStars(boolean showStars) { this.showStars = showStars; }

    public ArrayList<String> getDates() { return dates; }

    public void setDates(ArrayList<String> dates) { this.dates = dates; }

    public String getEventName() { return eventName; }

    public void setEventName(String eventName) { this.eventName = eventName; }

    public boolean isQuestions() { return questions; }

    public void setQuestions(boolean questions) { this.questions = questions; }
}
