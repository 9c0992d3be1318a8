package mobi.lordarel.pushNotification;

/**
 * Constants shared by the push notification classes.
 */
public final class CommonUtilities {

    /**
     * Base URL of the device registration server.
     */
	 public static final String SERVER_URL ="http://registration.example:3000/register-device";

    /**
     * Google API project id registered to use GCM.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCM_TAG";

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "mobi.lordarel.pushNotification.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";

}
