/*
 * Turns the raw reply to an ad request into an AdResponse and passes it to the callback. onEvent
 * logs the request, fills in status and placement, and parses the JSON body into a single
 * AdConfig. It then prepares display content by creative format: image markup, HTML from
 * Utils.buildHtml, a rich-media iframe, or VAST resolution. For VAST, delivery waits until a
 * VastLoader has resolved the tag or URL into an AdLoadTask. That task is built from this
 * handler's loader, the config, the callback and the response, and its onVastLoaded starts the
 * media download.
 */
package ads.response;

import admodel.AdConfig;
import admodel.AdResponse;
import admodel.CreativeDetails;
import admodel.CreativeFormat;
import admodel.CreativeMedia;

import android.text.TextUtils;
import android.util.Log;

import events.EventInvoker;

import helpers.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import network.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import remote.RequestUtils;

import session.SdkState;

import settings.AdFormat;

import vast.VastLoader;

import vastdata.VastInfo;

import vastflow.VastChainListener;

public final class AdResponseHandler implements ResponseListener {

    /**
     * Supplies the context, executor and mode for new VastLoaders, and becomes the owner of
     * AdLoadTask, whose download uses those same fields.
     */
    public final VastLoader         loaderConfig;
    public final AdResponseCallback callback;
    public final String             requestId;
    /**
     * Copied by reference into the AdConfig as its extras.
     */
    public final Map                extras;
    /**
     * Used here only to build the query string in the log line.
     */
    public final JSONObject         requestJson;
    public final AdFormat           adFormat;
    /**
     * Copied into both the response and the config.
     */
    public final int                placementId;

    public AdResponseHandler(VastLoader loaderConfig, String requestId, JSONObject requestJson, int placementId, AdFormat adFormat, HashMap extras, AdResponseCallback callback) {
        this.loaderConfig = loaderConfig;
        this.requestId    = requestId;
        this.requestJson  = requestJson;
        this.placementId  = placementId;
        this.adFormat     = adFormat;
        this.extras       = extras;
        this.callback     = callback;
    }

    @Override
    public final void onEvent(int statusCode, String body, boolean success) {
        Log.d("SuperAwesome", success + " | " + statusCode + " | " + requestId + "?" + RequestUtils.toQueryString(requestJson));
        // A null callback is replaced by EventInvoker(16), so the calls below need no null check.
        AdResponseCallback cb = callback == null ? new EventInvoker(16) : callback;
        AdResponse response = new AdResponse();
        // Starts with an invalid format and an empty config list, then sets only status and
        // placement, so a null body delivers just that shell.
        response.placementId = 0;
        response.statusCode = 0;
        response.format = CreativeFormat.invalid;
        response.configs = new ArrayList<>();
        response.statusCode = statusCode;
        response.placementId = placementId;
        if (body == null) {
            cb.onResult(response);
            return;
        }
        JSONObject json;
        try {
            // A body that isn't valid JSON becomes an empty object, so config.parse still runs.
            json = new JSONObject(body);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        int formatOrdinal = adFormat.ordinal();
        AdConfig config = new AdConfig();
        config.placementId = placementId;
        config.formatOrdinal = formatOrdinal;
        config.extras = extras;
        config.parse(json);
        response.format = config.creative.format;
        response.configs.add(config);
        // Dispatches on the ordinal of the parsed creative format; case 0 delivers the response
        // with no content prepared.
        switch (config.creative.format.ordinal()) {
            case 0:
                cb.onResult(response);
                break;
            case 1:
                CreativeDetails details = config.creative.details;
                String img = details.imageUrl;
                // With image a.png and click URL x?a=1&b=2, the result is src='a.png' and
                // href='x?a=1&amp;b=2'. With no click URL, the anchor tags are stripped and only
                // the img remains.
                String tpl = "<a href='_HREF_URL_' target='_blank'><img src='_IMAGE_URL_' " +
                        "width='100%' height='100%' style='object-fit: contain;'/></a>";
                CreativeMedia media = details.media;
                if (img != null) {
                    tpl = tpl.replace("_IMAGE_URL_", TextUtils.htmlEncode(img));
                }
                String href = config.creative.clickUrl;
                media.content = href != null
                        ? tpl.replace("_HREF_URL_", TextUtils.htmlEncode(href))
                        : tpl.replace("<a href='_HREF_URL_' target='_blank'>", "")
                                .replace("</a>", "");
                cb.onResult(response);
                break;
            case 2:
                // renderAsHtml skips VAST resolution and delivers HTML built from the config.
                if (config.renderAsHtml) {
                    config.creative.details.media.content = Utils.buildHtml(config);
                    cb.onResult(response);
                } else {
                    // A fresh loader runs the parsing and fetching, while the stored loader
                    // becomes the task's owner.
                    VastLoader loader = new VastLoader(loaderConfig.context, loaderConfig.executor, loaderConfig.mode);
                    AdLoadTask loadTask = new AdLoadTask(loaderConfig, config, cb, response);
                    // An inline tag is parsed only when it is present and vastCheck returns true
                    // for the placement, line item, creative id and environment; otherwise vastUrl
                    // is fetched.
                    boolean valid = ((Boolean) SdkState.getInstance().vastCheck.apply(
                            config.placementId, config.lineItemId, config.creative.id, SdkState.getInstance().environment)).booleanValue();
                    CreativeDetails vastDetails = config.creative.details;
                    String vast = vastDetails.vastTag;
                    if (vast != null && valid) {
                        VastChainListener chainListener = new VastChainListener(loader, loadTask, false, 3);
                        // An empty tag, a tag with no Ad element, type ordinal 0 and any parse
                        // error all go straight to the task with an empty VastInfo.
                        if (vast.isEmpty()) {
                            loadTask.onVastLoaded(new VastInfo());
                        } else {
                            try {
                                Element elem = Utils.findElement(Utils.parseXml(vast), "Ad");
                                if (elem == null) {
                                    loadTask.onVastLoaded(new VastInfo());
                                } else {
                                    VastInfo vastData = loader.parseAd(elem);
                                    // Ordinal 1 passes the parsed data to the chain listener
                                    // directly; ordinal 2 has the loader fetch tagUrl, carrying
                                    // the parsed data along.
                                    switch (vastData.type.ordinal()) {
                                        case 0:
                                            loadTask.onVastLoaded(new VastInfo());
                                            break;
                                        case 1:
                                            chainListener.onVastLoaded(vastData);
                                            break;
                                        case 2:
                                            loader.load(vastData.tagUrl, vastData, chainListener);
                                            break;
                                    }
                                }
                            } catch (ParserConfigurationException | IOException | SAXException | NullPointerException e) {
                                Log.e("SuperAwesome", "Error parsing VAST tag", e);
                                loadTask.onVastLoaded(new VastInfo());
                            }
                        }
                    } else {
                        // Without a usable inline tag, the chain starts from an empty VastInfo and
                        // the vastUrl.
                        loader.load(vastDetails.vastUrl, new VastInfo(), new VastChainListener(loader, loadTask, false, 3));
                    }
                }
                break;
            case 3:
                CreativeMedia richMedia = config.creative.details.media;
                // The whole URL, query included, is HTML-encoded before it goes into src. For
                // example, ?placement=5&line_item=7 becomes ?placement=5&amp;line_item=7, which
                // the browser decodes. rnd gets a fresh number on each response.
                richMedia.content = "<iframe style='padding:0;border:0;' width='100%' height='100%' " +
                        "src='_RICH_MEDIA_URL_'></iframe>".replace("_RICH_MEDIA_URL_",
                        TextUtils.htmlEncode(config.creative.details.richMediaUrl + "?placement=" + config.placementId + "&line_item=" + config.lineItemId + "&creative=" + config.creative.id + "&rnd=" + RequestUtils.randomNumber()));
                cb.onResult(response);
                break;
            case 4:
                // Format ordinal 4 always renders through Utils.buildHtml, with no renderAsHtml
                // check.
                config.creative.details.media.content = Utils.buildHtml(config);
                cb.onResult(response);
                break;
        }
    }

}
