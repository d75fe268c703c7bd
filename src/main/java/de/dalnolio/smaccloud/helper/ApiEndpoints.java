/*
 * Gathers the server addresses as string constants. Each one is BASE_URL with a single path
 * segment appended, so every endpoint follows whatever base is configured. Constants that share a
 * segment are the same string under different names, and callers choose one by meaning.
 */
package de.dalnolio.smaccloud.helper;

/**
 * Server addresses. The base address comes from the system property "smaccloud.server" and
 * defaults to this machine's loopback; it must end with "/" (it is also Retrofit's base URL).
 * Every request names its action inside the "Request" part, so several endpoints share a path.
 */
public class ApiEndpoints {
    /**
     * This is read once, when the class is first initialised. The property therefore has to be set
     * before any constant here is touched, and changing it afterwards has no effect on these
     * values.
     */
    public static final String BASE_URL = System.getProperty("smaccloud.server", "http://127.0.0.1:8080/");

    public static final String USER_API = BASE_URL + "User";
    public static final String urlGetUsers = BASE_URL + "User";
    public static final String DELETE_USER = BASE_URL + "User";
    public static final String refreshTokenUrl = BASE_URL + "RefreshToken";

    public static final String urlGetChannelUsers = BASE_URL + "Channel";
    public static final String urlAddChannelUsers = BASE_URL + "Channel";
    public static final String CHANNEL_SHARE = BASE_URL + "Channel";

    public static final String mediaContentUrl = BASE_URL + "File";
    public static final String likeMedia = BASE_URL + "File";
    public static final String DELETE_MULTIPLE_MEDIA = BASE_URL + "File";
    public static final String MEDIA_SHARE = BASE_URL + "File";

    public static final String CRYPTO = BASE_URL + "Crypto";
    public static final String PLAN_API_URL = BASE_URL + "Plan";
    public static final String SUBSCRIPTION_PLAN_URL = BASE_URL + "Plan";
}
