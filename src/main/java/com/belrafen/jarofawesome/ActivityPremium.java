/*
 * Runs the in-app purchase screen: it connects to the Play Billing client, shows prices for
 * products not yet owned, marks owned ones with icons, launches purchases and records completed
 * ones in AppSettings. onCreate inflates the layout, binds views and builds the billing client,
 * and onResume starts the connection. A successful connection either re-checks owned purchases or
 * goes straight to the price query, and the query fills skuDetails and the price texts. A tap
 * passes the row's tag to purchase, and onPurchasesUpdated stores each new purchase as a
 * semicolon-joined record that copyOrder and resetPurchases later split. The static
 * activatePremium rebuilds the owned list from billing data without any screen.
 */
package com.belrafen.jarofawesome;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DateTextHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself as the billing client's purchase listener in onCreate, so every purchase result
 * arrives in onPurchasesUpdated.
 */
public class ActivityPremium extends ActivityTabManager implements com.android.billingclient.api.PurchasesUpdatedListener {

    View warningView2, mediaView, searchView, privateView, backupView;
    View packView, loveView, colorsView, sectionsView, shareView;
    View onlinePicsView, mosaicsView, textStylesView, mediaFilesView, dateGalleryView;
    View pdfView, applockView, minipackMediaView, minipackNotecustomView;
    TextView mediaPriceText, searchPriceText,  privatePriceText;
    TextView backupPriceText, packPriceText, lovePriceText, colorsPriceText, sectionsPriceText, sharePriceText;
    TextView onlinePicsPriceText, mosaicsPriceText, textStylesPriceText, mediaFilesPriceText, dateGalleryPriceText;
    TextView pdfPriceText, applockPriceText, minipackMediaPriceText, minipackNotecustomPriceText;
    /**
     * Anonymous listeners and runnables below use this field as the Context and Activity, because
     * inside them "this" is the listener object.
     */
    ActivityPremium activity = this;
    /**
     * Set true only by a successful onBillingSetupFinished and cleared on disconnect. purchase
     * does nothing while it is false, and onResume reconnects while it is false.
     */
    boolean billingReady = false;
    /**
     * Rebuilt by every price query so that it holds only product ids that AppSettings does not
     * report as owned.
     */
    List<String> productIds = new ArrayList<>();
    /**
     * Keyed by SKU and filled only from successful detail queries. purchase can launch a flow only
     * for SKUs present here, and an empty map on resume makes onResume query again.
     */
    private Map<String, SkuDetails> skuDetails = new HashMap<>();
    /**
     * One builder is reused for every query, and each call to registerScreenOffReceiver overwrites
     * its SKU list and type before building.
     */
    com.android.billingclient.api.SkuDetailsParams.Builder skuParamsBuilder = com.android.billingclient.api.SkuDetailsParams.newBuilder();
    com.android.billingclient.api.BillingClient billingClient;
    /**
     * Counts purchase results with code 1 for the life of the activity and is never reset, so only
     * the second and third such results show a toast.
     */
    int purchaseErrorCount = 0;
    /**
     * Read from the launching intent only on a fresh creation, so it stays false after the
     * activity is recreated from saved state.
     */
    boolean fromDialog = false;
    /**
     * Counts short taps on the title and is never reset, so the long-press reset fires only when
     * there have been exactly three taps, not more.
     */
    int titleTapCount = 0;
    /**
     * Tracks whether the activity is in the foreground, so that billing connection failures are
     * not reported while it is paused.
     */
    boolean paused = false;
    /**
     * Lets only the first connection failure after a success show a message, and a successful
     * setup re-arms it.
     */
    boolean showConnectError = true;
    /**
     * Makes the font setup in onResume run once per activity instance.
     */
    boolean firstResume = true;

    /**
     * Loads locale-specific fonts off the main thread and holds the activity only weakly, so a
     * pending load does not keep a closed screen alive. doInBackground returns null when the
     * activity is gone or finishing, and onPostExecute then changes nothing.
     */
    private static class TypefaceLoader extends AsyncTask<Void, Void, Typeface> {
        private final WeakReference<ActivityPremium> activityRef;
        /**
         * Written in doInBackground and read in onPostExecute, and it is set only for Russian.
         */
        Typeface crimsonTypeface = null;

        TypefaceLoader(ActivityPremium activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Typeface doInBackground(Void... params) {
            ActivityPremium activity = activityRef.get();
            Typeface tf = null;
            if ((activity != null) && !activity.isFinishing()) {
                // For Russian both the title and the description fonts are loaded; otherwise only
                // the title font is, and the description keeps the font that onResume set.
                String lang = Locale.getDefault().getLanguage();
                if (lang.equalsIgnoreCase("ru")) {
                    tf = DateTextHelper.getTypeface2(activity, "lobster");
                    crimsonTypeface = DateTextHelper.getTypeface2(activity, "crimson_text");
                } else {
                    tf = DateTextHelper.getTypeface2(activity, "salsa");
                }
            }
            return tf;
        }

        @Override
        protected void onPostExecute(Typeface tf) {
            super.onPostExecute(tf);
            ActivityPremium activity = activityRef.get();
            // Checked again because the activity may have finished while the fonts were loading on
            // the background thread.
            if ((activity != null) && !activity.isFinishing()) {
                if (tf != null) {
                    TextView tv = activity.findViewById(R.id.premium_title_text_styles);
                    tv.setTypeface(tf);
                    if (crimsonTypeface != null) {
                        tv = activity.findViewById(R.id.premium_description_text_styles);
                        tv.setTypeface(crimsonTypeface);
                    }
                }
            }
        }

    }

    /**
     * Consumes every owned product whose stored record carries a purchase token, then clears the
     * owned list. Each record has the form sku;orderId;purchaseTime;token;signature; so field 3 is
     * the token. Once every pending token has been confirmed consumed, owned purchases are read
     * again from billing and the price query reruns.
     */
    private void resetPurchases() {
        // consumes every owned purchase; reached through a hidden gesture on the title
        Set<String> pendingTokens = new HashSet<>();
        // The listener shares pendingTokens with the loop below and runs when each consumeAsync
        // call completes.
        com.android.billingclient.api.ConsumeResponseListener consumeListener = new com.android.billingclient.api.ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                // A non-zero result leaves its token in the set, so neither the RESET toast nor
                // the reprocessing happens for that round.
                if (responseCode == 0) {
                    pendingTokens.remove(purchaseToken);
                    if (pendingTokens.isEmpty()) {
                        Toast.makeText(activity, "RESET", Toast.LENGTH_SHORT).show();
                        processOwnedPurchases(false);
                    }
                }
            }
        };
        for (String productId: AppSettings.getOwnedProducts()) {
            String value = AppSettings.productValues.get(productId);
            if ((value != null) && !value.isEmpty()) {
                String[] jsonItems = value.split(";");
                // Needs more than three fields so that index 3 exists. For example "a;o;5;t;s;"
                // splits into five items (String.split drops the trailing empty one), giving the
                // token "t".
                if (jsonItems.length > 3) {
                    String token = jsonItems[3];
                    if (!token.isEmpty()) {
                        pendingTokens.add(token);
                        billingClient.consumeAsync(token, consumeListener);
                    }
                }
            }
        }
        // Runs right after the consume calls are issued, before any of their callbacks arrive.
        AppSettings.resetOwnedList();
    }

    /**
     * Caches the row and price views, gives each row a long-press that copies its order data, sets
     * up the legacy pack row, the title reset gesture and the restore-info dialog, and finally
     * syncs the owned icons. It must run after the body stub has been inflated in onCreate,
     * because every lookup here targets that layout.
     */
    private void bindViews() {
        warningView2 = findViewById(R.id.premium_warning);
        mediaView = findViewById(R.id.premium_media);
        searchView = findViewById(R.id.premium_search);
        privateView = findViewById(R.id.premium_private);
        backupView = findViewById(R.id.premium_backup);
        packView= findViewById(R.id.premium_pack);
        loveView = findViewById(R.id.premium_love);
        colorsView = findViewById(R.id.premium_colors);
        sectionsView = findViewById(R.id.premium_sections);
        shareView = findViewById(R.id.premium_share);
        onlinePicsView = findViewById(R.id.premium_online_pics);
        mosaicsView = findViewById(R.id.premium_mosaics);
        textStylesView = findViewById(R.id.premium_text_styles);
        mediaFilesView = findViewById(R.id.premium_media_files);
        dateGalleryView = findViewById(R.id.premium_date_gallery);
        pdfView = findViewById(R.id.premium_pdf);
        applockView = findViewById(R.id.premium_applock);
        minipackMediaView = findViewById(R.id.premium_minipack_media);
        minipackNotecustomView = findViewById(R.id.premium_minipack_notecustom);
        mediaPriceText = findViewById(R.id.premium_price_media);
        searchPriceText = findViewById(R.id.premium_price_search);
        privatePriceText = findViewById(R.id.premium_price_private);
        backupPriceText = findViewById(R.id.premium_price_backup);
        packPriceText = findViewById(R.id.premium_price_pack);
        lovePriceText = findViewById(R.id.premium_price_love);
        colorsPriceText = findViewById(R.id.premium_price_colors);
        sectionsPriceText = findViewById(R.id.premium_price_sections);
        sharePriceText = findViewById(R.id.premium_price_share);
        onlinePicsPriceText = findViewById(R.id.premium_price_online_pics);
        mosaicsPriceText = findViewById(R.id.premium_price_mosaics);
        textStylesPriceText = findViewById(R.id.premium_price_text_styles);
        mediaFilesPriceText = findViewById(R.id.premium_price_media_files);
        dateGalleryPriceText = findViewById(R.id.premium_price_date_gallery);
        pdfPriceText = findViewById(R.id.premium_price_pdf);
        applockPriceText = findViewById(R.id.premium_price_applock);
        minipackMediaPriceText = findViewById(R.id.premium_price_minipack_media);
        minipackNotecustomPriceText = findViewById(R.id.premium_price_minipack_notecustom);
        OnLongClickListener longClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The row's tag is cast to String and used as the product id key into
                // AppSettings.productValues.
                String tag = (String) view.getTag();
                copyOrder(tag);
                return true;
            }
        };
        mediaView.setOnLongClickListener(longClickListener);
        privateView.setOnLongClickListener(longClickListener);
        searchView.setOnLongClickListener(longClickListener);
        backupView.setOnLongClickListener(longClickListener);
        packView.setOnLongClickListener(longClickListener);
        loveView.setOnLongClickListener(longClickListener);
        shareView.setOnLongClickListener(longClickListener);
        colorsView.setOnLongClickListener(longClickListener);
        sectionsView.setOnLongClickListener(longClickListener);
        onlinePicsView.setOnLongClickListener(longClickListener);
        mosaicsView.setOnLongClickListener(longClickListener);
        textStylesView.setOnLongClickListener(longClickListener);
        mediaFilesView.setOnLongClickListener(longClickListener);
        dateGalleryView.setOnLongClickListener(longClickListener);
        pdfView.setOnLongClickListener(longClickListener);
        applockView.setOnLongClickListener(longClickListener);
        minipackMediaView.setOnLongClickListener(longClickListener);
        minipackNotecustomView.setOnLongClickListener(longClickListener);
        // The old pack row appears only when an earlier pack is owned, and the highest-numbered
        // one decides the text. For example, owning both pack2 and pack4 gives the pack4
        // description and the " (v2.10)" suffix. The current pack title gets its own suffix only
        // in this case.
        if (AppSettings.pack4Owned || AppSettings.pack3Owned || AppSettings.pack2Owned || AppSettings.pack1Owned) {
            View packViewOld = findViewById(R.id.premium_pack_old);
            packViewOld.setVisibility(View.VISIBLE);
            packViewOld.setOnLongClickListener(longClickListener);
            int descriptionId = R.string.premium_description_pack1;
            String version = " (v2.0)";
            if (AppSettings.pack4Owned) {
                descriptionId = R.string.premium_description_pack4;
                version = " (v2.10)";
            } else if (AppSettings.pack3Owned) {
                descriptionId = R.string.premium_description_pack3;
                version = " (v2.7)";
            } else if (AppSettings.pack2Owned) {
                descriptionId = R.string.premium_description_pack2;
                version = " (v2.4)";
            }
            String title = getString(R.string.premium_title_pack) + version;
            TextView packTitleOld = findViewById(R.id.premium_title_pack_old);
            packTitleOld.setText(title);
            TextView packDescriptionOld = findViewById(R.id.premium_description_pack_old);
            packDescriptionOld.setText(descriptionId);
            title = getString(R.string.premium_title_pack) + " (v2.19)";
            TextView packTitle = findViewById(R.id.premium_title_pack);
            packTitle.setText(title);
        }
        // The support row stays visible only when support is already owned.
        if (!AppSettings.supportOwned) {
            loveView.setVisibility(View.GONE);
        }
        View titleView = findViewById(R.id.premium_title);
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                titleTapCount++;
            }
        });
        // Returning false leaves the long press unconsumed, and the reset runs only when the tap
        // count is exactly three at that moment.
        titleView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (titleTapCount == 3) {
                    resetPurchases();
                }
                return false;
            }
        });
        // Below Android M the text-styles description is replaced with its warning variant.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            TextView tv = findViewById(R.id.premium_description_text_styles);
            tv.setText(R.string.premium_description_text_styles_warning);
        }
        // Needs the price text fields bound above, since it hides them for owned items.
        showGotIcons();
        findViewById(R.id.promo_msg);
        View restorePurchasesInfo = findViewById(R.id.restore_pruchases_info);
        restorePurchasesInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing a fragment dialog can throw IllegalStateException once the activity
                // state is saved; the dialog is then simply skipped.
                try {
                    MessageDialog congratsDialog = new MessageDialog();
                    congratsDialog.setTitleAndMessage(R.string.premium_restore_purchases,
                            R.string.premium_restore_purchases_info);
                    congratsDialog.setIconResource(R.drawable.ic_howto);
                    FragmentManager fm = getSupportFragmentManager();
                    congratsDialog.show(fm, "DialogInfo");
                } catch (IllegalStateException ise) {
                    // dialog is not shown
                }
            }
        });
    }

    /**
     * For each entitlement it hides the price and shows the owned icon. Most rows also hide the
     * icon when the entitlement is absent, so calling this again after the owned list is cleared
     * updates them. Media, search, private, backup and support only ever switch on. The price text
     * is never shown again here; setPriceText does that when a price arrives.
     */
    private void showGotIcons() {
        if (AppSettings.mmediaEntitled) {
            mediaPriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_media).setVisibility(View.VISIBLE);
        }
        if (AppSettings.searchEntitled) {
            searchPriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_search).setVisibility(View.VISIBLE);
        }
        if (AppSettings.privateEntitled) {
            privatePriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_private).setVisibility(View.VISIBLE);
        }
        if (AppSettings.backupEntitled) {
            backupPriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_backup).setVisibility(View.VISIBLE);
        }
        if (AppSettings.shareEntitled) {
            sharePriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_share).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_share).setVisibility(View.GONE);
        }
        if (AppSettings.colorsEntitled) {
            colorsPriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_colors).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_colors).setVisibility(View.GONE);
        }
        if (AppSettings.sectionsEntitled) {
            sectionsPriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_sections).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_sections).setVisibility(View.GONE);
        }
        if (AppSettings.onlinePicturesEntitled) {
            onlinePicsPriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_online_pics).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_online_pics).setVisibility(View.GONE);
        }
        if (AppSettings.mosaicsEntitled) {
            mosaicsPriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_mosaics).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_mosaics).setVisibility(View.GONE);
        }
        if (AppSettings.textStylesEntitled) {
            textStylesPriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_text_styles).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_text_styles).setVisibility(View.GONE);
        }
        if (AppSettings.mediaFilesEntitled) {
            mediaFilesPriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_media_files).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_media_files).setVisibility(View.GONE);
        }
        if (AppSettings.applockEntitled) {
            applockPriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_applock).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_applock).setVisibility(View.GONE);
        }
        if (AppSettings.printPdfEntitled) {
            pdfPriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_pdf).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_pdf).setVisibility(View.GONE);
        }
        if (AppSettings.calendarGalleryEntitled) {
            dateGalleryPriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_date_gallery).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_date_gallery).setVisibility(View.GONE);
        }
        // The minipacks are checked by product id through isProductOwned rather than by an
        // entitlement flag.
        if (AppSettings.isProductOwned("p_ja_minipack_media1")) {
            minipackMediaPriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_minipack_media).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_minipack_media).setVisibility(View.GONE);
        }
        if (AppSettings.isProductOwned("p_ja_minipack_notecustom1")) {
            minipackNotecustomPriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_minipack_notecustom).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_minipack_notecustom).setVisibility(View.GONE);
        }
        if (AppSettings.pack5Owned) {
            packPriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_pack).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_pack).setVisibility(View.GONE);
        }
        if (AppSettings.supportOwned) {
            lovePriceText.setVisibility(View.GONE);
            findViewById(R.id.icon_got_love).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // When opened with the FROM_DIALOG extra, back finishes this activity directly instead of
        // using the inherited back handling.
        if (fromDialog) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared header layout holds a stub that is swapped for the premium body. It must be
        // inflated before setupTabs and bindViews look up views inside it.
        setContentView(R.layout.activity_with_header);
        ViewStub stub = findViewById(R.id.body_stub);
        stub.setLayoutResource(R.layout.activity_premium);
        stub.inflate();
        setupTabs(R.id.activity_about);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if ((intent != null) && (intent.getExtras() != null)) {
                fromDialog = intent.getExtras().containsKey("FROM_DIALOG");
            }
        }
        bindViews();
        // Only the client is built here; the connection itself is started from onResume through
        // connectBilling.
        com.android.billingclient.api.BillingClient.Builder billingClientBuilder = com.android.billingclient.api.BillingClient.newBuilder(activity);
        billingClientBuilder.setListener(this);
        billingClient = billingClientBuilder.build();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Without a billing connection it reconnects. With a connection but no prices cached, for
        // example after an earlier query failed, it runs the query again.
        if (!billingReady) {
            connectBilling();
        } else if (skuDetails.isEmpty()) {
            registerScreenOffReceiver();
        }
        if (firstResume) {
            firstResume = false;
            // default fonts first, the locale-specific ones are loaded in the background
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TextView tv = findViewById(R.id.premium_description_text_styles);
                    tv.setTypeface(DateTextHelper.getTypeface2(activity, "4"));
                    tv = findViewById(R.id.premium_title_text_styles);
                    tv.setTypeface(DateTextHelper.getTypeface2(activity, "3"));
                    new TypefaceLoader(activity).execute();
                }
            }, 100);
        }
    }

    /**
     * Click handler that takes the SKU from the view's tag. It silently does nothing when billing
     * is not ready or that SKU has no cached details, which includes products that were owned at
     * query time and so were never queried.
     */
    public void purchase(View view) {
        String sku = (String) view.getTag();
        if (billingReady) {
            if (skuDetails.get(sku) != null) {
                com.android.billingclient.api.BillingFlowParams.Builder flowParamsBuilder = com.android.billingclient.api.BillingFlowParams.newBuilder();
                flowParamsBuilder.setSkuDetails(skuDetails.get(sku));
                com.android.billingclient.api.BillingFlowParams flowParams = flowParamsBuilder.build();
                billingClient.launchBillingFlow(activity, flowParams);
            }
        }
    }

    /**
     * Queries in-app product details for every id in AppSettings.productIds that is not owned.
     * Each returned item is cached in skuDetails and its price is shown through setPriceText. A
     * non-zero response stores nothing, so the map stays empty and the next onResume tries again.
     */
    public void registerScreenOffReceiver() {
        productIds.clear();
        for (String productId : AppSettings.productIds) {
            if (!AppSettings.isProductOwned(productId)) {
                productIds.add(productId);
            }
        }
        skuParamsBuilder.setSkusList(productIds);
        skuParamsBuilder.setType("inapp");
        billingClient.querySkuDetailsAsync(skuParamsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // Code 0 is the billing library's OK result, and only then is the list read.
                if (responseCode == 0) {
                    for (SkuDetails skuItem : skuDetailsList) {
                        skuDetails.put(skuItem.getSku(), skuItem);
                        setPriceText(skuItem.getSku(), skuItem.getPrice());
                    }
                }
            }
        });
    }

    /**
     * Click handler that clears the owned list and rebuilds it from the billing client's cached
     * purchases, with a dialog saying whether any were found. It then refreshes the icons so that
     * rows no longer owned can switch off.
     */
    public void restorePurchases(View view) {
        AppSettings.resetOwnedList();
        processOwnedPurchases(true);
        showGotIcons();
    }

    /**
     * Starts the billing connection asynchronously. On success it marks billing ready and hides
     * the warning, then either validates owned purchases (which itself ends with the price query)
     * or queries prices directly. On failure at most one message appears until the next success,
     * and none while paused.
     */
    public void connectBilling() {
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == 0) {
                    showConnectError = true;
                    billingReady = true;
                    warningView2.setVisibility(View.GONE);
                    if (AppSettings.needsValidatePurchases) {
                        processOwnedPurchases(false);
                    } else {
                        registerScreenOffReceiver();
                    }
                } else {
                    if (!paused && showConnectError) {
                        showConnectError = false;
                        // Code 3 shows the inline warning view, and any other failure code shows a
                        // toast that includes the code.
                        if (responseCode == 3) {
                            warningView2.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(activity, getString(R.string.billy_conn_error, responseCode),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingReady = false;
            }
        });
    }

    /**
     * Reads owned purchases synchronously from the billing client's cache and stores each one that
     * AppSettings does not already own, using the record format that copyOrder and resetPurchases
     * split. It refreshes the icons after every new record and finishes with the price query for
     * whatever is still unowned. A null purchase list is treated as empty.
     */
    private void processOwnedPurchases(boolean showDialog) {
        AppSettings.setBooleanSetting(activity, 20, false);
        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
        List<Purchase> purchases = result.getPurchasesList();
        if (purchases == null) {
            purchases = new ArrayList<>();
        }
        if (showDialog) {
            try {
                MessageDialog congratsDialog = new MessageDialog();
                int stringId = R.string.premium_restore_purchases_ok;
                // An empty purchase list switches the restore dialog to its "nothing found"
                // message.
                if (purchases.isEmpty()) {
                    stringId = R.string.premium_restore_purchases_empty;
                }
                congratsDialog.setTitleAndMessage(R.string.premium_restore_purchases, stringId);
                FragmentManager fm = getSupportFragmentManager();
                congratsDialog.show(fm, "DialogInfo");
            } catch (IllegalStateException ise) {
                // dialog is not shown
            }
        }
        for (Purchase purchase : purchases) {
            String sku = purchase.getSku();
            if (!AppSettings.isProductOwned(sku)) {
                // Fields are joined with ';' and a trailing ';', giving
                // sku;orderId;purchaseTime;token;signature; in which index 1 and 2 feed copyOrder
                // and index 3 feeds resetPurchases.
                String jsonProduct = sku + ";" + purchase.getOrderId() + ";" + purchase.getPurchaseTime() + ";" +
                        purchase.getPurchaseToken() + ";" + purchase.getSignature() + ";";
                AppSettings.setProductValue(activity, sku, jsonProduct);
                showGotIcons();
            }
        }
        registerScreenOffReceiver();
    }

    /**
     * Writes a price into the text view that matches the SKU and makes that view visible. An
     * unknown SKU leaves priceText null, so nothing changes. Only SKUs that were unowned when the
     * query ran reach this method, because owned ones are left out of the query list.
     */
    private void setPriceText(String sku, String price) {
        TextView priceText = null;
        switch (sku) {
            case "p_ja_mmedia": {
                mediaPriceText.setText(price);
                priceText = mediaPriceText;
                break;
            }
            case "p_ja_search": {
                searchPriceText.setText(price);
                priceText = searchPriceText;
                break;
            }
            case "p_ja_private": {
                privatePriceText.setText(price);
                priceText = privatePriceText;
                break;
            }
            case "p_ja_backup": {
                backupPriceText.setText(price);
                priceText = backupPriceText;
                break;
            }
            case "d_ja_support": {
                lovePriceText.setText(price);
                priceText = lovePriceText;
                break;
            }
            case "p_ja_pack5":
                packPriceText.setText(price);
                priceText = packPriceText;
                break;
            case "p_ja_colors":
                colorsPriceText.setText(price);
                priceText = colorsPriceText;
                break;
            case "p_ja_sections":
                sectionsPriceText.setText(price);
                priceText = sectionsPriceText;
                break;
            case "p_ja_share":
                sharePriceText.setText(price);
                priceText = sharePriceText;
                break;
            case "p_ja_online_pictures":
                onlinePicsPriceText.setText(price);
                priceText = onlinePicsPriceText;
                break;
            case "p_ja_mosaics":
                mosaicsPriceText.setText(price);
                priceText = mosaicsPriceText;
                break;
            case "p_ja_text_styles":
                textStylesPriceText.setText(price);
                priceText = textStylesPriceText;
                break;
            case "p_ja_media_files":
                mediaFilesPriceText.setText(price);
                priceText = mediaFilesPriceText;
                break;
            case "p_ja_calendar_gallery":
                dateGalleryPriceText.setText(price);
                priceText = dateGalleryPriceText;
                break;
            case "p_ja_print_pdf":
                pdfPriceText.setText(price);
                priceText = pdfPriceText;
                break;
            case "p_ja_applock":
                applockPriceText.setText(price);
                priceText = applockPriceText;
                break;
            case "p_ja_minipack_media1":
                minipackMediaPriceText.setText(price);
                priceText = minipackMediaPriceText;
                break;
            case "p_ja_minipack_notecustom1":
                minipackNotecustomPriceText.setText(price);
                priceText = minipackNotecustomPriceText;
                break;
        }
        if (priceText != null) {
            priceText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A successful result stores each purchase not already owned, in the same record format
        // used by processOwnedPurchases.
        if (responseCode == 0 && purchases != null) {
            boolean needThanks = false;
            for (Purchase purchase : purchases) {
                String sku = purchase.getSku();
                if (!AppSettings.isProductOwned(sku)) {
                    String jsonProduct = sku + ";" + purchase.getOrderId() + ";" + purchase.getPurchaseTime() + ";" +
                            purchase.getPurchaseToken() + ";" + purchase.getSignature() + ";";
                    AppSettings.setProductValue(activity, sku, jsonProduct);
                    // Each newly stored purchase overwrites this flag, so the thank-you dialog
                    // depends on the last new purchase in the list being d_ja_support.
                    needThanks = sku.equals("d_ja_support");
                }
            }
            if (needThanks) {
                // The dialog is posted 100 ms later and shown only if the activity is not
                // finishing. IllegalStateException from a saved state is caught, and the dialog is
                // then skipped.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fm = getSupportFragmentManager();
                        if (!activity.isFinishing() && (fm != null)) {
                            try {
                                MessageDialog congratsDialog = new MessageDialog();
                                congratsDialog.setTitleAndMessage(R.string.thankyou, R.string.thankyou_message);
                                congratsDialog.setIconResource(R.drawable.ic_heart_red);
                                congratsDialog.show(fm, "DialogComment");
                            } catch (IllegalStateException ise) {
                                // dialog is not shown
                            }
                        }
                    }
                }, 100);
            }
            // Icons are refreshed and AppSettings.resetRateDate is called for every successful
            // update, even when no purchase in it was new.
            showGotIcons();
            AppSettings.resetRateDate(activity);
        } else if (responseCode == 1) {
            purchaseErrorCount++;
            if (purchaseErrorCount == 2) {
                Toast.makeText(activity, ":-(", Toast.LENGTH_SHORT).show();
            } else if (purchaseErrorCount == 3) {
                Toast.makeText(activity, ":,-(", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Every other response code shows the generic purchase error toast.
            Toast.makeText(activity, R.string.billy_purchase_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies "orderId;purchaseTime" from the stored record to the clipboard, labelled with the app
     * name. For example "p;ord1;1500;tok;sig;" copies "ord1;1500". Nothing happens when no record
     * is stored for the id or the record has four fields or fewer.
     */
    private void copyOrder(String productId) {
        String productValue = AppSettings.productValues.get(productId);
        if ((productValue != null) && !productValue.isEmpty()) {
            String[] jsonItems = productValue.split(";");
            if (jsonItems.length > 3) {
                String order = jsonItems[1] + ";" + jsonItems[2];
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getString(R.string.app_name), order);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity, getString(R.string.premium_copied_order), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Rebuilds the owned list without any screen, using its own billing client whose purchase
     * listener ignores results. When setup succeeds it clears all stored purchases and then stores
     * every purchase in the billing cache, so products absent from the cache end up unowned. It
     * clears a boolean setting, marks the jar, calendar and list views for refresh and refreshes
     * the app lock. A failed setup changes nothing.
     */
    public static void activatePremium(Context context) {
        com.android.billingclient.api.BillingClient.Builder billingClientBuilder = com.android.billingclient.api.BillingClient.newBuilder(context);
        billingClientBuilder.setListener(new com.android.billingclient.api.PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                //nothing to do
            }
        });
        com.android.billingclient.api.BillingClient billingClient = billingClientBuilder.build();
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == 0) {
                    // The local client is captured by the listener, which Java allows because the
                    // variable is never reassigned.
                    Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
                    List<Purchase> purchases = result.getPurchasesList();
                    if (purchases == null) {
                        purchases = new ArrayList<>();
                    }
                    // Clearing happens before the loop, so every cached purchase is stored again,
                    // unlike processOwnedPurchases, which skips products already owned.
                    AppSettings.resetPurchases(context);
                    for (Purchase purchase : purchases) {
                        String sku = purchase.getSku();
                        String jsonProduct = sku + ";" + purchase.getOrderId() + ";" + purchase.getPurchaseTime() + ";" +
                                purchase.getPurchaseToken() + ";" + purchase.getSignature() + ";";
                        AppSettings.setProductValue(context, sku, jsonProduct);
                    }
                    // After the stored purchases change, the jar, calendar and list views are
                    // flagged to reload and the app lock is refreshed from the new entitlements.
                    AppSettings.setBooleanSetting(context, 30, false);
                    AppSettings.jarNeedsRefresh = true;
                    AppSettings.calendarNeedsRefresh = true;
                    AppSettings.listNeedsRefresh = true;
                    AppSettings.refreshAppLock(context);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

}
