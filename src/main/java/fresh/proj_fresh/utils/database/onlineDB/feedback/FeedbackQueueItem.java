package fresh.proj_fresh.utils.database.onlineDB.feedback;

/**
 * One piece of feedback about a barcode: the name and storage place a user gave it. Kept in lpDB's
 * feedback queue while it can't be sent.
 */
public class FeedbackQueueItem {

    public String id;
    public String feedbackBarCode;
    public String feedbackDescription;
    public String feedbackEmail;
    public String feedbackDeviceID;
    public String feedbackStorage;

    public FeedbackQueueItem(String id, String barCode, String description, String email, String deviceID, String storage) {
        this.id = id;
        this.feedbackBarCode = barCode;
        this.feedbackDescription = description;
        this.feedbackEmail = email;
        this.feedbackDeviceID = deviceID;
        this.feedbackStorage = storage;
    }
}
