/*
 * Resolves the SSO state of an incoming servlet request into an SSOToken. When the request carries
 * an error-state parameter, the token is built from request parameters alone, with no network
 * call. Otherwise the token id is sent in an HTTP GET to the SSO server, signed with an MD5 hash,
 * and the JSON reply is read into an SSOToken by the inherited mapper. ssoRoot, getName, isSecure,
 * httpsScheme, mapper and md5Suffix all come from SSOClient.
 */
package com.selnezo.sso.api;

import com.selnezo.sso.api.util.URLEncodeUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SSOClientStandard extends SSOClient {
    private static final Log LOG = LogFactory.getLog(SSOClientStandard.class);

    private String queryByTokenIdURL;

    public SSOClientStandard() throws ConfigurationException {
        super();
        // The prefix is built once and ends with "&", so formatURL can append the token parameters
        // directly: ssoRoot + path + "?" + client-name param + "=" + name + "&".
        queryByTokenIdURL = new StringBuilder().append(ssoRoot)
            .append(Constants.QUERY_BY_TOKEN_ID_PATH).append("?")
            .append(Constants.CLIENT_NAME_PARAM).append("=").append(getName()).append("&")
            .toString();
    }

    @Override
    public int authType() {
        return 1;
    }

    @Override
    public SSOToken query(HttpServletRequest httpRequest) {
        String errorState = httpRequest.getParameter(Constants.ERROR_STATE_PARAM_CLIENT);
        if (errorState != null) {
            String username = httpRequest.getParameter(Constants.USERNAME_PARAM_CLIENT);
            // A non-numeric error state makes Integer.parseInt throw NumberFormatException, and
            // nothing in this method catches it.
            ErrorState es = ErrorState.findErrorState(Integer.parseInt(errorState));
            if (es == ErrorState.BAD_PASSWORD) {
                // Only a bad password carries an attempt count. If the count parameter is absent,
                // parseInt(null) throws NumberFormatException.
                return new SSOToken(
                    Integer.parseInt(httpRequest.getParameter(Constants.ERROR_COUNT_PARAM_CLIENT)),
                    username);
            }
            return new SSOToken(es, username);
        }
        String tokenId = httpRequest.getParameter(Constants.TOKEN_ID_PARAM_CLIENT);
        if (tokenId == null) {
            // A null result means the request holds neither an error state nor a token id.
            return null;
        }
        // A new client is created on each call, and the finally block shuts down its connection
        // manager.
        HttpClient httpclient = new DefaultHttpClient();
        if (isSecure()) {
            httpclient.getConnectionManager()
                .getSchemeRegistry()
                .register(httpsScheme);
        }
        HttpGet httpget = new HttpGet(formatURL(tokenId));
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            // A reply with no body is turned into an IOException, so it yields the same
            // SERVER_ERROR token as a failed connection.
            if (entity == null) {
                throw new IOException();
            }
            InputStream in = entity.getContent();
            SSOToken token = mapper.readValue(in, SSOToken.class);
            in.close();
            return token;
        } catch (ClientProtocolException e) {
            LOG.fatal(e.getMessage(), e);
            return new SSOToken(ErrorState.STATE_UNKNOWN, "");
        } catch (IOException e) {
            LOG.warn("SSO Server communication failed", e);
            return new SSOToken(ErrorState.SERVER_ERROR, "");
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * The token id is URL-encoded in the query string, but the hash is taken over the raw id,
     * joined as name + tokenId + md5Suffix.
     */
    private String formatURL(String tokenId) {
        return new StringBuilder().append(queryByTokenIdURL)
            .append(Constants.TOKEN_ID_PARAM).append("=").append(URLEncodeUtil.encode(tokenId)).append("&")
            .append(Constants.MD5HASH_PARAM).append("=")
            .append(DigestUtils.md5Hex(getName() + tokenId + md5Suffix))
            .toString();
    }

}
