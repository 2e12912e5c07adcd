package com.ixlator.android.cmmsclient.api;

/**
 * Encapsulates the response for request to connect the current subscriber to social network
 */
public class CmmsApiConnectSocialNetworkResponse extends BaseCmmsObject {

    private final String targetUrl;
    private final String doneUrl;
    private final String socialType;

    /**
     * Constructor
     *
     * @param targetUrl Endpoint url of authorization collecting post request
     * @param doneUrl Result step url that is going to done the connection request chain.
     *                The success of the operation can be determined by response to the get of this url.
     * @param socialType Social network type
     */
    public CmmsApiConnectSocialNetworkResponse(String targetUrl, String doneUrl, String socialType) {
        // Stored as given; neither URL is parsed or checked here, so a malformed or null URL is
        // returned unchanged by the getters.
        this.targetUrl=targetUrl;
        this.doneUrl=doneUrl;
        this.socialType=socialType;
    }

    /**
     * Retrieve the endpoint url of authorization collecting post request
     *
     * @return Endpoint url of authorization collecting post request
     */
    public String getTargetUrl() {
        return targetUrl;
    }

    /**
     * Retrieve the result step url that is going to done the connection request chain.
     * The success of the operation can be determined by response to the get of this url.
     *
     * @return Requet result url
     */
    public String getDoneUrl() {
        // This object does not hold the outcome; success is judged from the response to a GET on
        // this URL.
        return doneUrl;
    }

    /**
     * Retrieve the social network type
     *
     * @return Social network type
     */
    public String getSocialType() {
        return socialType;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CmmsApiConnectSocialNetworkResponse");
        sb.append("{targetUrl='").append(targetUrl).append('\'');
        sb.append(", doneUrl='").append(doneUrl).append('\'');
        sb.append(", socialType='").append(socialType).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
