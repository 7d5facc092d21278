/*
 * Builds analytics payloads from playables, catalogue blocks, containers and purchase options, and
 * sends them through the app's analytics singleton and Firebase. Playables and containers are
 * first turned into maps keyed by CustomDimension constants, and the Map-taking factory overloads
 * read those maps back into PrivirelContainer and PrivirelContent records. Screen names come from
 * a container, from the application's current screen name, or from the fallback "player", and
 * getDimensions also writes the chosen name back to the application. A nested helper works out
 * which RecyclerView items are visible and sends them as a view-item-list event only when at least
 * one has purchasables. A launch counter is kept in shared preferences.
 */
package com.welvofen.privirel.ng.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.analytics.data.UserSettings;
import com.welvofen.privirel.analytics.data.PrivirelContainer;
import com.welvofen.privirel.analytics.data.PrivirelContent;
import com.welvofen.privirel.analytics.events.Purchase;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableAdapter;
import com.welvofen.privirel.ng.ui.model.model.PurchaseOption;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privirel.model.Utility;
import privirel.ng.data.LiveStream;
import privirel.ng.data.Playable;
import privirel.ng.data.Program;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.CrmProduct;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.ServiceProduct;
import privirel.ng.mediamorph.data.Theme;
import privirel.ng.mediamorph.data.ViewCodeBlock;
import privirel.ng.mediamorph.data.ViewMenuBlock;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableGridBlock;
import privirel.ng.mediamorph.data.WatchableStripeBlock;
import privirel.ng.mediamorph.data.WatchableTrailer;
import privirel.ng.mediamorph.data.WatchableTvProgram;

/**
 * Declared abstract and holding only static members plus a nested helper, so it acts purely as a
 * holder of static methods.
 */
public abstract class AnalyticsHelpers
{
  private static final String TAG = "AnalyticsHelpers";

  /**
   * Created on first use by getItemListAnalyticsHelper; being public and non-final, callers can
   * also assign or replace it directly.
   */
  public static ItemListAnalyticsHelper itemListAnalyticsHelper;

  /**
   * Copies id, name and type straight from the watchable, so the watchable must not be null.
   */
  public static ProductProperties createProductProperties(final Watchable watchable) {
    return new ProductProperties(watchable.getId(), watchable.getName(), watchable.getType());
  }

  /**
   * Goes through the dimension-map form so both container overloads share one reading path; a null
   * container gives a null map and therefore a null result.
   */
  public static PrivirelContainer createPrivirelContainer(final Container container) {
    return createPrivirelContainer(getContainerValues(container));
  }

  /**
   * Only type, name and id are read back, so the screen and experiment id dimensions in the map
   * are dropped. Each value is cast to String, so those keys must hold strings or nulls.
   */
  public static PrivirelContainer createPrivirelContainer(final Map containerValues) {
    if(containerValues == null) {
      return null;
    }

    String type = (String)containerValues.get(CustomDimension.CONTAINER_TYPE);
    String name = (String)containerValues.get(CustomDimension.CONTAINER_NAME);
    String id = (String)containerValues.get(CustomDimension.CONTAINER_ID);

    return new PrivirelContainer(type, name, id);
  }

  /**
   * Every field but the subtype comes from the CRM product; the subtype comes from
   * productProperties, and its name is used only when the product has none. With a CRM id of 42
   * and related watchable "w1", the id is "42" and the external id "w1"; without a CRM id, the id
   * is "w1" and the external id null, so the watchable id never appears in both fields. State is
   * always null.
   */
  public static PrivirelContent createPrivirelContent(final ProductProperties productProperties, final ServiceProduct crmProduct) {
    String contentType = crmProduct != null ? crmProduct.getTypeString() : null;

    String contentName = null;
    if(crmProduct != null && crmProduct.getName() != null) {
      contentName = crmProduct.getName();
    } else if(productProperties != null) {
      contentName = productProperties.getName();
    }

    String contentId = null;
    if(crmProduct != null && crmProduct.getCrmProductId() != null){
      contentId = crmProduct.getCrmProductId().toString();
    } else if(crmProduct != null) {
      contentId = crmProduct.getRelatedWatchableId();
    }

    String contentSubtype = productProperties != null ? productProperties.getType() : null;

    String contentState = null;

    String contentSource = crmProduct != null? crmProduct.getEntertainmentService() : null;

    String contentExternalId = null;
    if(crmProduct != null && crmProduct.getCrmProductId() != null) {
      contentExternalId = crmProduct.getRelatedWatchableId();
    }

    return new PrivirelContent(contentType, contentName, contentId, contentSubtype, contentState, contentSource, contentExternalId);
  }

  /**
   * Follows the same id rules as the product-based overload, but the option's own name wins over
   * the product's and the source comes from the option; subtype and state are always null.
   */
  public static PrivirelContent createPrivirelContent(final PurchaseOption option) {
    if(option == null) {
      return null;
    }

    final ServiceProduct product = option.getServiceProduct();

    String contentType = product != null ? product.getTypeString() : null;

    String contentName = null;
    if(option.getName() != null) {
      contentName = option.getName();
    } else if(product != null) {
      contentName = product.getName();
    }

    String contentId = null;
    if(product != null && product.getCrmProductId() != null){
      contentId = product.getCrmProductId().toString();
    } else if(product != null) {
      contentId = product.getRelatedWatchableId();
    }

    String contentSource = option.getEntertainmentService();

    String contentExternalId = null;
    if(product != null && product.getCrmProductId() != null) {
      contentExternalId = product.getRelatedWatchableId();
    }

    return new PrivirelContent(contentType, contentName, contentId, null, null, contentSource, contentExternalId);
  }

  /**
   * Reverses getContentValues: each of the seven content dimensions is read and cast to String,
   * and absent keys become null fields.
   */
  public static PrivirelContent createPrivirelContent(final Map contentValues) {

    if(contentValues == null) {
      return null;
    }

    String contentType =  (String)contentValues.get(CustomDimension.CONTENT_TYPE);
    String contentName =  (String)contentValues.get(CustomDimension.CONTENT_NAME);
    String contentId = (String)contentValues.get(CustomDimension.CONTENT_ID);
    String contentSubtype = (String)contentValues.get(CustomDimension.CONTENT_SUBTYPE);
    String contentState = (String)contentValues.get(CustomDimension.CONTENT_STATE);
    String contentSource = (String)contentValues.get(CustomDimension.CONTENT_SOURCE);
    String contentExternalId = (String)contentValues.get(CustomDimension.CONTENT_EXTERNAL_ID);

    return new PrivirelContent(contentType, contentName, contentId, contentSubtype, contentState, contentSource, contentExternalId);
  }

  /**
   * A null playable gives an empty map, so the result is a content whose fields are all null
   * rather than a null content.
   */
  public static PrivirelContent createPrivirelContent(final Playable playable) {
    return createPrivirelContent(getContentValues(playable));
  }

  /**
   * The recording checks run first, so any recording or ongoing recording is labelled "recording"
   * whatever its content type. A WATCHABLE with analytics sub-property id "x" becomes
   * "watchable-x", or plain "watchable" without one. A null playable and any content type not
   * listed give the empty string.
   */
  public static String getAnalyticsPlaybackLabel(final Playable playable) {
    String playbackLabel = "";
    if(playable == null) {
      return "";
    }
    if (PlayerUtility.isOngoingRecordingContent(playable) || (PlayerUtility.isRecordingContent(playable))) {
      playbackLabel = "recording";
    } else if (playable.getContentType() == Playable.ContentType.WATCHABLE) {

      // Assumes every playable with content type WATCHABLE is a Watchable instance; any other
      // implementation would throw ClassCastException here.
      final Watchable w = (Watchable) playable;

      final String advancedSubType = w.getPlayerAnalyticsSubPropertyId();
      if(advancedSubType != null) {
        playbackLabel = "watchable-" + advancedSubType;
      } else {
        playbackLabel = "watchable";
      }


    } else if (playable.getContentType() == Playable.ContentType.LIVE_FTA) {
      playbackLabel = "live_fta";
    } else if (playable.getContentType() == Playable.ContentType.LIVE_PAYTV) {
      playbackLabel = "live_paytv";
    } else if (playable.getContentType() == Playable.ContentType.WATCHABLE_TRAILER) {
      playbackLabel = "watchable_trailer";
    }
    else if (playable.getContentType() == Playable.ContentType.WATCHABLE_EVENT) {
      playbackLabel = "watchable_event";
    }
    else if (playable.getContentType() == Playable.ContentType.WATCHABLE_TV_PROGRAM) {
      playbackLabel = "watchable_tv_program";
    } else if (playable.getContentType() == Playable.ContentType.OFFLINE) {
      playbackLabel = "watchable_offline";
    }
    else if (playable.getContentType() == Playable.ContentType.CATCHUP) {
      playbackLabel = "catchup";
    }
    else if (playable.getContentType() == Playable.ContentType.BOOK) {
      playbackLabel = "audiobook";
    }
    return playbackLabel;
  }

  /**
   * Stripe and grid blocks report their title. A view-code block reports its name only for the two
   * audiobook stripe identifiers. Every other block, including null (instanceof is false for
   * null), gives null.
   */
  public static String getBlockName(final Block block){
    String blockName = null;
    if (block instanceof WatchableStripeBlock) {
      WatchableStripeBlock sb = (WatchableStripeBlock) block;
      blockName = sb.getTitle();
    } else if (block instanceof WatchableGridBlock) {
      WatchableGridBlock gb = (WatchableGridBlock) block;
      blockName = gb.getTitle();
    } else if (block instanceof ViewCodeBlock) {
      ViewCodeBlock vcb = (ViewCodeBlock) block;
      String identifier = vcb.getCodeIdentifier();
      if(identifier != null && (identifier.equals("stripe-audiobooks-kids") || identifier.equals("stripe-audiobooks-general"))){
        blockName = vcb.getName();
      }
      else {
        blockName = null;
      }
    }
    else {
      blockName = null;
    }

    return blockName;
  }

  /**
   * Stripe, grid and menu blocks get fixed labels; any other block falls back to its own
   * getType(), so a null block must not reach that branch.
   */
  public static String getContainerType(final Block block) {
    if(block instanceof WatchableStripeBlock) {
      return "stripe";
    }
    else if(block instanceof WatchableGridBlock) {
      return "grid";
    }
    else if(block instanceof ViewMenuBlock) {
      return "category-picker";
    }
    else {
      return block.getType();
    }
  }

  /**
   * Returns null for a null container, otherwise a new map that getDimensions merges into its own
   * dimensions.
   */
  public static Map getContainerValues(final Container container) {

    if(container == null) {
      return null;
    }
    // Keys are CustomDimension constants. createPrivirelContainer reads back only type, name and id
    // from them.
    Map dimensions = new HashMap();
    dimensions.put(CustomDimension.CONTAINER_ID, container.getId());
    dimensions.put(CustomDimension.CONTAINER_NAME, container.getName());
    dimensions.put(CustomDimension.CONTAINER_TYPE, container.getType());
    dimensions.put(CustomDimension.CONTAINER_SCREEN, container.getScreenName());

    // The experiment id is added only when Utility.isEmpty reports it as non-empty, so consumers
    // see the key absent rather than holding an empty value.
    String experimentId = container.getExperimentId();
    if(!Utility.isEmpty(experimentId)) {
      dimensions.put(CustomDimension.EXPERIMENT_ID, experimentId);
    }

    return dimensions;
  }

  /**
   * Only stripe blocks carry a source: their UI context maps to a lower-case label, with "STORE"
   * reported as "rentals". Unknown or null contexts and non-stripe blocks give null.
   */
  public static String getContentSource(final Block block) {
    if(block instanceof WatchableStripeBlock) {
      final WatchableStripeBlock stripeBlock = (WatchableStripeBlock) block;
      final String uiContext = stripeBlock.getUiContext();
      if(uiContext == null) {
        return null;
      }
      switch(uiContext) {
        case "EVV":
          return "evv";
        case "HBO":
          return "hbo";
        case "SPORT":
          return "sport";
        case "STORE":
          return "rentals";
      }
    }

    return null;
  }

  /**
   * Builds the full content-dimension map for a playable, the form that createPrivirelContent(Map)
   * reads back. A null playable gives an empty map, not null.
   */
  private static Map getContentValues(Playable playable) {

    final String RENTALS = "rentals";
    final String RECORDINGS = "recordings";
    final String LIVETV = "livetv";
    final String EVV = "evv";
    final String PRIVIREL_LIVE = "privirel-live";
    final String PRIVIREL_VOD = "privirel-vod";
    final String PRIVIREL_PROGRAM = "privirel-program";


    Map contentValues = new HashMap();

    if(playable != null) {
      contentValues.put(CustomDimension.CONTENT_NAME, playable.getContentName());
      // Here the type dimension holds the playback label; getDimensions stores the raw source type
      // under the same key instead.
      contentValues.put(CustomDimension.CONTENT_TYPE, getAnalyticsPlaybackLabel(playable));
      contentValues.put(CustomDimension.CONTENT_ID, playable.getContentId());

      final boolean isWatchable = playable instanceof Watchable;

      if(isWatchable)
        contentValues.put(CustomDimension.CONTENT_SUBTYPE, ((Watchable) playable).getType());

      String contentSource = null;
      // The case labels are local final Strings, which count as compile-time constants. For
      // "privirel-vod" a source is set only for Watchables, and it falls back to "rentals" when
      // there is no theme. Other source types leave the source null.
      switch (playable.getSourceType()) {
        case PRIVIREL_VOD:
          if(isWatchable) {
            final Theme theme = ((Watchable) playable).getTheme();
            contentSource = theme != null ? theme.getPrimary() : RENTALS;
          }
        break;
        case PRIVIREL_PROGRAM:
          contentSource = RECORDINGS;
          break;
        case EVV:
          contentSource = EVV;
          break;
        case PRIVIREL_LIVE:
          contentSource = LIVETV;
          break;
      }

      // The external id starts at 0 and is always stored as a decimal string, so content with no
      // metadata id reports "0" rather than no value. WatchableTvProgram is tested before the more
      // general types, and its null metadata id also falls back to 0.
      long contentExternalId = 0;

      if(playable instanceof WatchableTvProgram){
        WatchableTvProgram tvProgram = (WatchableTvProgram)playable;
        contentExternalId = tvProgram.getMetadataProgramId() != null ? tvProgram.getMetadataProgramId() : 0;
      }
      else if(playable instanceof LiveStream) {
        contentExternalId = ((LiveStream) playable).getPlayerAnalyticsContentExternalId() ;
      }
      else if(playable instanceof Recording) {
        contentExternalId = ((Recording) playable).getMetadataId();
      }
      else if(playable instanceof Program){
        contentExternalId = ((Program) playable).getMetadataProgramId();
      }

      contentValues.put(CustomDimension.CONTENT_SOURCE, contentSource);
      contentValues.put(CustomDimension.CONTENT_EXTERNAL_ID, Long.toString(contentExternalId));

      // State is derived after the other fields and depends only on the source type and on whether
      // the playable can be played.
      String contentState = getState(playable);
      contentValues.put(CustomDimension.CONTENT_STATE, contentState);
    }

    return contentValues;
  }

  /**
   * Unlike getContentValues, the type dimension holds the source type, and the source comes from
   * getPlayableContentSource, which can also give channel names. Container keys never collide with
   * content keys, so putAll only adds to the map.
   */
  public static Map<String, String> getDimensions(final Playable playable, final Container container) {
    String screenName = PrivirelApplication.getInstance().getScreenName();
    Map dimensions = new HashMap();

    if(playable != null) {
      // A playable shown outside any container, with no screen known, is attributed to the
      // "player" screen; an existing screen name is kept.
      if(container == null && screenName == null) {
        screenName = "player";
      }

      dimensions.put(CustomDimension.CONTENT_NAME, playable.getContentName());
      dimensions.put(CustomDimension.CONTENT_TYPE, playable.getSourceType());
      dimensions.put(CustomDimension.CONTENT_ID, playable.getContentId());

      if(playable instanceof Watchable) {
        dimensions.put(CustomDimension.CONTENT_SUBTYPE, ((Watchable)playable).getType());
      }

      final String contentSource = getPlayableContentSource(playable);
      if(contentSource != null)
        dimensions.put(CustomDimension.CONTENT_SOURCE, contentSource);
    }

    if(container != null) {
      // A container always decides the screen name here, even when its screen name is null;
      // getScreenName keeps the current name in that case.
      screenName = container.getScreenName();
      dimensions.putAll(getContainerValues(container));
    }

    // The resolved screen name, possibly null, is stored on the application as a side effect of
    // building the dimensions.
    PrivirelApplication.getInstance().setScreenName(screenName);

    return dimensions;
  }

  /**
   * Creates the shared helper on the first call and returns that same instance on later calls.
   */
  public static ItemListAnalyticsHelper getItemListAnalyticsHelper() {
    if(itemListAnalyticsHelper == null) {
      itemListAnalyticsHelper = new ItemListAnalyticsHelper();
    }
    return itemListAnalyticsHelper;
  }

  /**
   * Builds one purchase item per list element, using the element's position as the item index;
   * every element must be a Watchable. Category is the element's source type, discount and price
   * are left null and quantity is 1.
   */
  private static Purchase.Item[] getItemsFromSection(final List sectionData, final String containerId, final String containerName){

    Purchase.Item[] items = new Purchase.Item[sectionData.size()];

    for(int i = 0; i < sectionData.size(); i++) {
      items[i] = new Purchase.Item(i, ((Watchable)sectionData.get(i)).getId(), ((Watchable)sectionData.get(i)).getName(),
          null,"Elisa", ((Watchable)sectionData.get(i)).getSourceType(), containerId, containerName,
          null, 1L, null, null);
    }

    return items;
  }

  /**
   * Reads the count written by updateLaunchCount; a null context or a count never stored gives 0.
   */
  public static int getLaunchCount(final Context context) {
    int count = 0;
    if(context != null) {
      SharedPreferences sharedPreferences = context.getSharedPreferences("SESSION_COUNT_KEY", Context.MODE_PRIVATE);
      count = sharedPreferences.getInt("SESSION_COUNT", 0);
    }
    return count;
  }

    /**
     * Checks run in the order recording, live TV, watchable, trailer, offline, and the first match
     * wins, so a recording's source is its channel name and a live stream's is its content name.
     * Each branch casts to the type its PlayerUtility check implies. Watchables use the same
     * labels as getContentValues, but "privirel-live" has no case here and gives null, as do other
     * unmatched source types. A trailer reports its parent's source type.
     */
    public static String getPlayableContentSource(final Playable playable) {

      if(playable == null)
        return null;

      String contentSource = null;

      final String RENTALS = "rentals";
      final String RECORDINGS = "recordings";
      final String EVV = "evv";
      final String OFFLINE = "offline";

      if(PlayerUtility.isRecordingContent(playable)) {
        contentSource = ((Recording)playable).getChannelName();
      } else if(PlayerUtility.isLiveTvContent(playable)) {
        contentSource = ((LiveStream)playable).getContentName();
      } else if(PlayerUtility.isWatchableContent(playable)) {
        final Watchable w = (Watchable)playable;
        final String watchableSourceType = w.getSourceType();
        switch (watchableSourceType) {
          case "privirel-program":
            contentSource = RECORDINGS;
            break;
          case "privirel-vod":
            final Theme theme = w.getTheme();
            contentSource = theme != null ? theme.getPrimary() : RENTALS;
            break;
          case "evv":
            contentSource = EVV;
            break;
        }
      } else if(PlayerUtility.isTrailerContent(playable)) {
        contentSource = ((WatchableTrailer)playable).getParent().getSourceType();
      } else if(PlayerUtility.isOfflineContent(playable)) {
        contentSource = OFFLINE;
      }

      return contentSource;
    }

  /**
   * Label of a continue-watching item: its playback label and name, e.g. "recording: News".
   */
  public static String getRecentlyWatchedLabel(final Playable playable) {
    return getAnalyticsPlaybackLabel(playable) + ": " + playable.getContentName();
  }

  public static String getRecentlyWatchedId(final Playable playable) {
    return playable.getContentId();
  }

  /**
   * Keeps the application's current screen name unless a container supplies a non-null one;
   * without a container but with a playable, the name becomes "player". Unlike getDimensions, this
   * only reads the name and never stores it.
   */
  public static String getScreenName(final Container container, final Playable playable) {

    String screenName = PrivirelApplication.getInstance().getScreenName();

    if(container == null) {
      if(playable != null) {
        screenName = "player";
      }
    }
    else if(container.getScreenName() != null) {
      screenName = container.getScreenName();
    }

    return screenName;
  }

    /**
     * A live source type wins over playability, so a live stream is "live" even when it can be
     * played; anything else is "ready" or "upcoming" depending on canBePlayed().
     */
    private static String getState(final Playable playable) {
      if("privirel-live".equals(playable.getSourceType())) {
        return "live";
      } else if (playable.canBePlayed()) {
        return "ready";
      } else
        return "upcoming";
    }

  /**
   * Writes the set-top-box and network PVR flags as Firebase user properties in "true"/"false"
   * string form.
   */
  public static void initAnalytics(final boolean hasSTB, final boolean hasNpvr, final boolean isStronglyAuthenticated, final Long userId, final boolean isUserAnonymous, final String loginType, final String connectionType) {

    Utility.Log.d(TAG, "initAnalytics: initializing analytics with info: hasSTB: %b, hasNpvr: %b, isStronglyAuthenticated: %b", hasSTB, hasNpvr, isStronglyAuthenticated);

    final FirebaseAnalytics firebaseAnalytics = PrivirelApplication.getInstance().getFirebaseAnalytics();

    firebaseAnalytics.setUserProperty("netpvr", Boolean.toString(hasNpvr));
    firebaseAnalytics.setUserProperty("stb", Boolean.toString(hasSTB));

    // The user id reaches both Firebase and the app's analytics settings only when it is known; a
    // null id triggers no call to either.
    if(userId != null) {
      firebaseAnalytics.setUserId(userId.toString());

      UserSettings userSettings = new UserSettings("android", userId.toString(), null);

      PrivirelAnalytics.INSTANCE.setUserSettings(userSettings);
    }
  }

  /**
   * Both branches send the same source, container and content; only the event differs, and the
   * trigger is always reported as "click".
   */
  public static void sendFavoriteAnalytics(final boolean removedFromFavorites, final String contentSource, final Container container, final Watchable watchable) {
    if(removedFromFavorites) {
      PrivirelAnalytics.INSTANCE.getEngagement().logContentEngagementRemoveFavorite(contentSource, AnalyticsHelpers.createPrivirelContainer(container), AnalyticsHelpers.createPrivirelContent(watchable), "click");
    } else {
      PrivirelAnalytics.INSTANCE.getEngagement().logContentEngagementAddFavorite(contentSource, AnalyticsHelpers.createPrivirelContainer(container), AnalyticsHelpers.createPrivirelContent(watchable), "click");
    }
  }

  /**
   * Item fields come from the CRM product when there is one; otherwise id and category come from
   * the playable and the item name stays null. A Purchasable supplies its quality enum name and
   * offer id, while a CrmProduct supplies its entertainment service as quality and its campaign id
   * as the offer id.
   */
  public static void sendProductViewEvent(final Context activityContext, final Playable playable, final Container container, final ServiceProduct crmProduct) {

    Double priceValue = 0d;
    String itemId = null;
    String itemName = null;
    String itemCategory = null;

    String quality = null;
    String offerId= null;


    if(crmProduct != null) {

      priceValue = crmProduct.getPriceValue();

      if(crmProduct.getCrmProductId() != null) {
        itemId = crmProduct.getCrmProductId().toString();
      } else {
        itemId = crmProduct.getRelatedWatchableId();
      }

      if(crmProduct.getName() != null) {
        itemName = crmProduct.getName();
      } else if(playable != null) {
        itemName = playable.getContentName();
      }

      itemCategory = crmProduct.getTypeString();

      if(crmProduct instanceof Purchasable) {
        Purchasable purchasable = (Purchasable) crmProduct;
        if(purchasable.getQuality() != null) {
          quality = purchasable.getQuality().name();
        }
        offerId = purchasable.getOfferId();
      }
      else if(crmProduct instanceof CrmProduct) {
        quality = crmProduct.getEntertainmentService();
        if(crmProduct.getCrmCampaignId() != null)
          offerId = crmProduct.getCrmCampaignId().toString();
      }
    } else if(playable != null) {
      itemId = playable.getContentId();
      itemCategory = playable.getSourceType();
    }

    Purchase purchase = PrivirelAnalytics.INSTANCE.getPurchase();

    String screenName = getScreenName(container, playable);

    PrivirelContainer privirelContainer = createPrivirelContainer(container);

    // Content is taken from the playable when there is one; only without a playable is it built
    // from the CRM product, with no ProductProperties.
    PrivirelContent privirelContent = playable != null ? createPrivirelContent(playable) : createPrivirelContent(null, crmProduct);

    String currency = "EUR";
    String origin = "Vuokraamo-android";



    // The event value is the raw price, but the item price falls back to 130 when the price is
    // null or 0. With no CRM product, for example, the value stays 0.0 and the item price is 130.
    // The null check must come before the comparison with 0, because that comparison unboxes the
    // Double.
    Purchase.Item item = new Purchase.Item(0L, itemId, itemName, null, "Elisa", itemCategory, container != null ? container.getId() : null, container != null ? container.getName() : null,
                   priceValue != null && priceValue != 0 ? priceValue.doubleValue() : 130, 1L, quality, offerId);

    purchase.logViewItem(currency, priceValue, origin, screenName, privirelContainer, privirelContent, item);
  }

  /**
   * userSearched true is reported with origin "search_history" and false with "search_field"; a
   * null term has length 0, and the location is always null.
   */
  public static void sendSearchQueryAnalytics(final String searchTerm, final boolean userSearched){
    String searchLocation = null;
    String searchTermOrigin = userSearched ? "search_history" : "search_field";
    int searchTermLength = searchTerm != null ? searchTerm.length() : 0;

    PrivirelAnalytics.INSTANCE.getBrowsing().logContentBrowsingSearch(searchLocation, searchTermOrigin, searchTerm, searchTermLength);
  }

  /**
   * Logs a product-variant selection on the "purchase-view" screen. Without an option, only a
   * placeholder item with price 130 and a null value is sent.
   */
  public static void sendSelectProductVariantAnalytics(final PurchaseOption purchaseOption) {

    if(purchaseOption == null) {
      // With a null option the content passed is null, because createPrivirelContent returns null
      // for a null option.
      PrivirelAnalytics.purchase.logSelectProductVariant("EUR", null, "Vuokraamo-android", "purchase-view", null, AnalyticsHelpers.createPrivirelContent(purchaseOption),
          new Purchase.Item(0L, null, null, null, "Elisa", null, null, null,
              130d, 1L, null, null));
    } else {
      final ServiceProduct product = purchaseOption.getServiceProduct();
      String itemId = null;
      // The event value is the option's VAT-inclusive euro price, while the item price is the
      // product's price value, falling back to 130 without a product.
      Double totalValue = purchaseOption.priceEurWithVat();
      double price = 130d;
      String quality = null;
      String offerId = null;

      if(product != null) {
        if (product.getCrmProductId() != null) {
          itemId = product.getCrmProductId().toString();
        } else if (product.getRelatedWatchableId() != null) {
          itemId = product.getRelatedWatchableId();
        }
      }
      String itemName = purchaseOption.getName();
      // The discount is the product price minus the coupon price, so a price of 10 with a coupon
      // price of 7 gives 3. It stays 0 without a product or a coupon.
      double discount = 0d;
      if(product != null && purchaseOption.getCoupon() != null)
        discount = product.getPriceValue() - purchaseOption.getCoupon().getPrice();
      if(product != null)
        price = product.getPriceValue();
      // Quality comes from the option rather than the product, but it is set only when a product
      // exists.
      if(product != null && purchaseOption.getQuality() != null)
        quality = purchaseOption.getQuality().name();
      if(product != null && product.getCrmCampaignId() != null)
        offerId = product.getCrmCampaignId().toString();
      PrivirelAnalytics.purchase.logSelectProductVariant("EUR", totalValue, "Vuokraamo-android", "purchase-view", null, AnalyticsHelpers.createPrivirelContent(purchaseOption),
          new Purchase.Item(0L, itemId, itemName, discount, "Elisa", null, null, null,
              price, 1L, quality, offerId));

    }
  }

  /**
   * Items carry the container's id and name when there is a container; the event goes out under
   * the given screen name with no content.
   */
  public static void sendViewItemListAnalytics(final String callingScreenName, final Container container, final List itemsVisible) {

    Purchase.Item[] visibleItems = getItemsFromSection(itemsVisible, container != null ? container.getId() : null, container != null ? container.getName() : null);

    if(visibleItems == null) {
      return;
    }

    PrivirelAnalytics.INSTANCE.getPurchase().logViewItemList(callingScreenName, AnalyticsHelpers.createPrivirelContainer(container), null, visibleItems);

  }

  /**
   * Reads the stored count, adds one and writes it back. apply() updates the in-memory preferences
   * at once and writes to disk in the background, so a getLaunchCount right afterwards already
   * sees the new count.
   */
  public static void updateLaunchCount(final Context context) {
    if(context != null) {
      int count = AnalyticsHelpers.getLaunchCount(context) + 1;

      SharedPreferences sharedPreferences = context.getSharedPreferences("SESSION_COUNT_KEY", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putInt("SESSION_COUNT", count);
      editor.apply();
    }
  }

  /**
   * Used in order: callers get the visible index range from getFirstItemIndex and
   * getLastItemIndex, then pass it to sendViewItemListAnalytics, which filters and sends it.
   */
  public static class ItemListAnalyticsHelper {

    /**
     * Returns true as soon as one element has non-null purchasables; every element must be a
     * Watchable. Null and empty lists give false.
     */
    private boolean containsPurchasables(final List dataset) {
      if(dataset == null) {
        return false;
      }
      if(dataset.size() > 0) {
        for(int i = 0; i < dataset.size(); i++) {
          if(((Watchable)dataset.get(i)).getPurchasables() != null)
            return true;
        }
      }
      return false;
    }

    /**
     * Walks child views from fromIndex towards toIndex, excluding toIndex, and returns the first
     * child whose decorated bounds fit the padded viewport, or null if none does. Vertical lists
     * need the whole child inside. Horizontal lists accept at least half of it: with a viewport of
     * 0..1000, a child at 900..1100 passes, but one at 950..1150 does not.
     */
    private View findOneVisibleChild(RecyclerView view, int fromIndex, int toIndex) {

      View child = null;

      RecyclerView.LayoutManager layoutManager = view.getLayoutManager();

      OrientationHelper helper;

      if (layoutManager.canScrollVertically()) {
        // Checking for vertical scrolling
        helper = OrientationHelper.createVerticalHelper(layoutManager);
      } else {
        // Checking for horizontal scrolling
        helper = OrientationHelper.createHorizontalHelper(layoutManager);
      }

      final int start = helper.getStartAfterPadding();
      final int end = helper.getEndAfterPadding();
      // The step direction follows the arguments, so the same loop scans forwards for the first
      // child and backwards for the last; equal indices scan nothing.
      final int next = toIndex > fromIndex ? 1 : -1;

      try {
        for (int i = fromIndex; i != toIndex; i += next) {
          // A failure at one index is logged and the scan moves on to the next child instead of
          // giving up.
          try {
            final View childView = layoutManager.getChildAt(i);
            final int childStart = helper.getDecoratedStart(childView);
            final int childEnd = helper.getDecoratedEnd(childView);

            int padding = 0;
            if (!layoutManager.canScrollVertically()) {
              // If the list is horizontally scrolling, we check if a part at least half of the element's width can be seen.
              // If not, we continue to the next element.
              padding = (childEnd - childStart) / 2;
            }

            if (childStart < end && childStart + padding >= start && childEnd > start && childEnd - padding <= end) {
              child = childView;
              break;
            }
          } catch(NullPointerException npe){
            Utility.Log.e(TAG, "%s when searching for child at %d between %d and %d", npe.toString(), i, fromIndex, toIndex);
          }
        }
      } catch(NullPointerException e) {
        Utility.Log.d(TAG, e.toString());
      }
      return child;
    }

    /**
     * LinearLayoutManager, which grid managers also extend, answers directly with its
     * completely-visible query. Other managers use the forward child scan, and the child view is
     * mapped to its adapter position. -1 means no item qualifies; a null view gives 0.
     */
    public int getFirstItemIndex(final RecyclerView sectionRecyclerView) {
      int firstVisible = 0;

      if(sectionRecyclerView == null) {
        return firstVisible;
      }

      if (sectionRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
        firstVisible = ((LinearLayoutManager) sectionRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
      } else {
        View firstVisibleChild = findOneVisibleChild(sectionRecyclerView, 0, sectionRecyclerView.getLayoutManager() != null ? sectionRecyclerView.getLayoutManager().getChildCount() : 0);
        firstVisible = firstVisibleChild == null ? -1 : sectionRecyclerView.getChildAdapterPosition(firstVisibleChild);
      }

      return firstVisible;
    }

    /**
     * Mirrors getFirstItemIndex, scanning backwards from the last attached child and mapping the
     * match to its adapter position; -1 means none and a null view gives 0.
     */
    public int getLastItemIndex(final RecyclerView sectionRecyclerView, final int visualItemCount) {
      int lastVisible = 0;

      if (sectionRecyclerView == null) {
        return lastVisible;
      }

      if (sectionRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
        lastVisible = ((LinearLayoutManager) sectionRecyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
      } else {
        View lastVisibleChild = findOneVisibleChild(sectionRecyclerView, sectionRecyclerView.getChildCount() - 1, -1);
        lastVisible = lastVisibleChild != null ? sectionRecyclerView.getChildAdapterPosition(lastVisibleChild) : -1;
      }

      return lastVisible;
    }

    // Analytics method: finds the current visible items and sends them as a list for analytics
    public void sendViewItemListAnalytics(final RecyclerView sectionRecyclerView, final Container container, final WatchableAdapter adapter, final int firstItem, final int lastItem) {
      // If there is no adapter or the view adapter
      //    has no items or they are not visible the analytics should not be sent
      Utility.Log.v(TAG, "sendViewItemListAnalytics %d %d", firstItem, lastItem);

      // lastItem 0 is rejected as well, so a range ending at the first item is never sent. -1 on
      // either side (nothing visible), an inverted range and a missing adapter also stop here.
      if(lastItem == 0 || lastItem == -1 || lastItem < firstItem || firstItem == -1 || adapter == null) {
        return;
      }

      final int topIndex = firstItem;
      // Turns the inclusive last index into an exclusive end clamped to the data size. With 4
      // items and the range 2..5, the end becomes 4 and subList(2, 4) takes items 2 and 3.
      final int bottomIndex = adapter.getData().size() > lastItem ? lastItem + 1 : adapter.getData().size();

      // Stops when the first index is at or past the end of the data, a range that subList would
      // reject.
      if(bottomIndex <= topIndex) {
        return;
      }

      // subList returns a view backed by the adapter's list, not a copy.
      final List itemsVisible = adapter.getData().subList(topIndex, bottomIndex);
      if(containsPurchasables(itemsVisible)) {
        // With a null playable, the screen name is the container's own, or the application's
        // current one when the container has none.
        AnalyticsHelpers.sendViewItemListAnalytics(AnalyticsHelpers.getScreenName(container, null), container, itemsVisible);
        Utility.Log.v(TAG, "sendViewItemListAnalytics " + itemsVisible.toString());
      }
    }

    /**
     * The check is strictly between the bounds: with the range 3..7, positions 4 to 6 give true,
     * while 3 and 7 give false.
     */
    public Boolean wasAlreadyDisplayedBeforeLastScroll(int itemToSendPosition, int firstItem, int lastItem) {
      if (itemToSendPosition > firstItem && itemToSendPosition < lastItem) {
        return true;
      } else {
        return false;
      }
    }


  }
}
