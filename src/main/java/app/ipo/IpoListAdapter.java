/*
 * Backs a ListView of IPO listings whose items mix String section keys, drawn as header rows, with
 * IPOStockStruct entries, drawn as expandable cards that carry offer details, a subscribe button
 * and a prospectus button. Tapping a card toggles its expanded state, which is kept in
 * selectedPositions by list position. The prospectus button either cancels an active download,
 * drops a queued one, opens a saved PDF, or starts a DownloadTask. At most three downloads run at
 * once; extra requests wait in Util.ipoStocks, with their URLs marked in Util.settingsMap. Worker
 * threads post numbered messages to the main-thread handler, which reports results, opens
 * prospectuses and starts the next queued download.
 */
package app.ipo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.fragment.BaseFragment;
import app.net.DownloadTask;

import com.talrotia.android.ipo.IPOMainFM;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.IPOStockStruct;
import com.telvezo.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An adapter to view the ipo stock list.
 */
public class IpoListAdapter extends BaseAdapter {

    IPOMainFM mainFragment;
    EipoFragment eipoFragment;
    /**
     * Raw list of mixed content: String entries are section keys and IPOStockStruct entries are
     * stock rows; getView branches on the runtime type of each entry.
     */
    private List items;
    Context context;
    LayoutInflater inflater;
    ListView listView;
    /**
     * Used in two ways: as the base offer-price text size in dip, and as the character count above
     * which that text is shrunk.
     */
    private static int defaultTextSize = 13;
    Map<String, View> viewCache = new HashMap<String, View>();
    /**
     * Shared between probeProspectus and its worker thread; the worker dismisses it and sets it
     * back to null in its finally block.
     */
    ProgressDialog progressDialog = null;
    HttpURLConnection connection = null;
    /**
     * Written by the probe worker thread and read later on the main thread by openProspectus, once
     * message 2 arrives.
     */
    boolean isPdf = false;
    Toast toast = null;

    /**
     * Keys are the list positions of expanded rows; the String values are always "" and only the
     * presence of a key matters.
     */
    private Map<Integer, String> selectedPositions = new HashMap<Integer, String>();
    String language = "zh_TW";

    Resources resources;

    /**
     * Runs on the main looper, so every branch may touch views and dialogs. Codes 0 and 1 report a
     * failed or successful download, with arg1 read as an index into items. Code 2 carries the
     * probed IPOStockStruct in obj. Code 3 starts the next queued download. Code 4 shows the
     * no-reader toast.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            IPOStockStruct ipo;

            switch (msg.what) {
                case 0:
                    IpoListAdapter.this.notifyDataSetChanged();
                    IpoListAdapter.this.showDownloadResult(false, (IPOStockStruct) IpoListAdapter.this.items.get(msg.arg1));
                    break;
                case 1:
                    IpoListAdapter.this.notifyDataSetChanged();
                    IpoListAdapter.this.showDownloadResult(true, (IPOStockStruct) IpoListAdapter.this.items.get(msg.arg1));
                    break;
                case 2:
                    ipo = (IPOStockStruct) msg.obj;
                    IpoListAdapter.this.openProspectus(ipo);
                    break;
                case 3:
                    IpoListAdapter.this.downloadNextQueued();
                    break;
                case 4:
                    Util.showToast(IpoListAdapter.this.context, R.string.no_reader_found);
                    break;
            }
        }
    };

    /**
     * The fragment is cast to EipoFragment, so passing any other BaseFragment subclass throws
     * ClassCastException. Context, inflater and resources are all taken from that fragment.
     */
    public IpoListAdapter(BaseFragment ipoListFragment, List items, ListView listView, IPOMainFM mainFM) {
        this.eipoFragment = (EipoFragment) ipoListFragment;
        this.items = items;
        this.context = ipoListFragment.getContext();
        this.inflater = LayoutInflater.from(this.context);
        this.mainFragment = mainFM;
        this.resources = this.context.getResources();
        // Only the Traditional Chinese, Simplified Chinese and English locale constants map to
        // their own codes. Every other locale falls back to "zh_TW".
        Locale locale = this.context.getResources().getConfiguration().locale;
        if (locale == Locale.TRADITIONAL_CHINESE) {
            this.language = "zh_TW";
        } else if (locale == Locale.SIMPLIFIED_CHINESE) {
            this.language = "zh_CN";
        } else if (locale == Locale.ENGLISH) {
            this.language = "en";
        } else {
            this.language = "zh_TW";
        }

        this.listView = listView;
    }

    // Reads the prospectus headers to check whether it is a pdf
    private boolean probeProspectus(final IPOStockStruct ipo) {

        // The dialog cannot be cancelled, so it blocks the screen until the worker's finally block
        // dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The network call must run off the main thread. The result does not come back through the
        // return value; the worker hands it over by setting isPdf and posting message 2 to the
        // handler.
        Thread t = new Thread(){
            public void run(){
                try{

                    // Reset first, so a result left over from an earlier probe cannot carry over
                    // when this request fails.
                    isPdf = false;
                    // Retrieve prospectus headers
                    URL url = new URL(ipo.getPropspectusURL());
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
                    connection.connect();

                    // Verify if content type is Pdf
                    Map<String, List<String>> headers = connection.getHeaderFields();
                    // HttpURLConnection reports the status line under a null key, which is why
                    // headerName is checked for null. The name must match "Content-Type" exactly.
                    // The value list is stringified and lower-cased, so for example
                    // "[Application/PDF]" becomes "[application/pdf]" and matches.
                    for (String headerName : headers.keySet()) {
                        String headerValues = headers.get(headerName).toString().toLowerCase();
                        if (headerName != null) {
                            if (headerName.equals("Content-Type")) {
                                if (headerValues.contains("application/pdf")) {
                                    isPdf = true;
                                }
                            }
                        }
                    }
                } catch(MalformedURLException e){
                    e.printStackTrace();
                    isPdf = false;
                }catch(IOException e){
                    e.printStackTrace();
                    isPdf = false;
                }finally {
                    // Runs on success and on failure alike. Message 2 is therefore always posted,
                    // and openProspectus always runs, falling back to the in-app viewer when isPdf
                    // stayed false.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    connection = null;
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    msg.obj = ipo;
                    handler.sendMessage(msg);
                }
            }
        };

        t.start();

        // Returns immediately after starting the thread, so this value is whatever isPdf held at
        // that moment. The caller ignores it, and the real result flows through message 2.
        return isPdf;
    }

    /**
     * Treats a missing value and a numeric zero alike, so either one displays as "---".
     */
    private boolean isNullOrZero(Double key) {
        return key == null || key == 0;
    }

    /**
     * Called through handler message 3 each time a download result dialog is built, so the queue
     * drains one entry per finished download. The head entry is started at the list position
     * recorded in its IPOStockStruct.
     */
    private void downloadNextQueued() {
        if (Util.ipoStocks.size() > 0) {
            IPOStockStruct ipo = Util.ipoStocks.get(0);
            String[] urlParts = ipo.getPropspectusURL().split("/");
            String fileName = urlParts[urlParts.length - 1];
            String pdfDir = Util.getStoragePath(1, this.context) + "/core/pdf/";
            final String filePath = pdfDir + fileName;

            Util.ensureDirectory(pdfDir, this.context);
            this.startDownload(ipo.getPropspectusURL(), filePath, ipo.getPosition());

            // Clearing the queued marker here stops getView and the click handler from treating
            // this URL as still waiting.
            if(Util.settingsMap.containsKey(ipo.getPropspectusURL())){
                Util.settingsMap.remove(ipo.getPropspectusURL());
            }

            // Removed only after the download has started, so index 0 still refers to the entry
            // just handled.
            Util.ipoStocks.remove(0);
        }
    }

    /**
     * Runs on the main thread via message 2. A PDF URL is handed to an external app as a remote
     * URI. Anything else is shown inside the app in ProspectusFragment, which receives the URL
     * under "eipo_prospectus_url".
     */
    private void openProspectus(IPOStockStruct ipo) {
        if (this.isPdf) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(ipo.getPropspectusURL());
            intent.setData(uri);
            context.startActivity(intent);

        } else {
            Bundle bundle = new Bundle();
            bundle.putString("eipo_prospectus_url", ipo.getPropspectusURL());
            Fragment prospectus = ProspectusFragment.newInstance(mainFragment);

            prospectus.setArguments(bundle);
            mainFragment.showFragment(prospectus);
        }
    }

    /**
     * Does nothing when the file is missing. Callers run it on a worker thread and turn any
     * exception, such as ActivityNotFoundException when no PDF viewer is installed, into handler
     * message 4.
     */
    private void openPdfFile(String filePath) {
        final File file = new File(filePath);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }

            intent.setDataAndType(uri, "application/pdf");
            this.context.startActivity(intent);
        }
    }

    /**
     * Called from the handler for codes 0 and 1. On success the positive button rebuilds the local
     * path from the URL and opens the saved PDF; on failure the dialog only informs.
     */
    private void showDownloadResult(boolean success, IPOStockStruct ipo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(resources.getText(R.string.firstlogin_message_title));

        if (success) {
            String message = ipo.getStockName() + " " + this.resources.getString(R.string.eiposubscription_button_prospectus)
                    + " " + this.resources.getString(R.string.ipo_download_success) + this.resources.getString(R.string.ipo_open_file);
            builder.setMessage(message);
            builder.setPositiveButton(resources.getText(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String[] urlParts = ipo.getPropspectusURL().split("/");
                    String fileName = urlParts[urlParts.length - 1];
                    String pdfDir = Util.getStoragePath(1, context) + "/core/pdf/";
                    final String filePath = pdfDir + fileName;

                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                openPdfFile(filePath);
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(4);
                            }
                        }
                    });
                    t.start();
                }
            });

            builder.setNegativeButton(resources.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    return;
                }
            });
        } else {
            String message = ipo.getStockName() + " " + this.resources.getString(R.string.eiposubscription_button_prospectus)
                    + " " + this.resources.getString(R.string.ipo_download_failed);
            builder.setMessage(message);

            builder.setPositiveButton(resources.getText(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    return;
                }
            });
        }

        // Posted before the dialog is shown, so the next queued download starts at once instead of
        // waiting for the user to close this dialog.
        handler.sendEmptyMessage(3);

        builder.create().show();
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the ID, so IDs are not stable across calls to setItems.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        // One layout serves both section headers and stock rows. The holder caches every lookup,
        // and each bind sets visibility explicitly because a recycled view may come from either
        // kind of row.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.eipo_applist_stockappitem_division, null);
            holder.sectionTitle = (TextView) convertView.findViewById(R.id.eipo_stockcode_desc);
            holder.stockCode = (TextView) convertView.findViewById(R.id.eipo_sub_stockcode);
            holder.stockName = (TextView) convertView.findViewById(R.id.eipo_sub_stockname);
            holder.netDate = (TextView) convertView.findViewById(R.id.eipo_sub_netdate);
            holder.denomination = (TextView) convertView.findViewById(R.id.eipo_denomination);
            holder.totalShares = (TextView) convertView.findViewById(R.id.eipo_totalshares);
            holder.handlingFee = (TextView) convertView.findViewById(R.id.eipo_handlingfee);
            holder.publicShares = (TextView) convertView.findViewById(R.id.eipo_publicshares);
            holder.marginUse = (TextView) convertView.findViewById(R.id.eipo_ismarginuse);
            holder.priceFixDate = (TextView) convertView.findViewById(R.id.eipo_pricefixdate);
            holder.announceDate = (TextView) convertView.findViewById(R.id.eipo_announcedate);
            holder.refundDate = (TextView) convertView.findViewById(R.id.eipo_refunddate);

            holder.subscribeButton = (Button) convertView.findViewById(R.id.eipo_subscribe_btn);
            holder.resetButton = (Button) convertView.findViewById(R.id.eipo_reset_btn);

            holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.eipo_item_sub_viewimage);
            holder.headLayout = (LinearLayout) convertView.findViewById(R.id.eipo_item_sub_tabHead);
            holder.bottomLayout = (LinearLayout) convertView.findViewById(R.id.eipo_item_sub_tabbottom);

            holder.headerListingDate = (TextView) convertView.findViewById(R.id.header_eipo_listingdate);
            holder.bottomListingDate = (TextView) convertView.findViewById(R.id.bottom_eipo_listingdate);

            holder.headerOfferPrice = (TextView) convertView.findViewById(R.id.header_eipo_offerprice);
            holder.bottomOfferPrice = (TextView) convertView.findViewById(R.id.bottom_eipo_offerprice);

            holder.headListingLayout = (LinearLayout) convertView.findViewById(R.id.header_listingdate);
            holder.bottomListingLayout = (LinearLayout) convertView.findViewById(R.id.bottom_listingdate);

            holder.headOfferLayout = (LinearLayout) convertView.findViewById(R.id.header_offerprice);
            holder.bottomOfferLayout = (LinearLayout) convertView.findViewById(R.id.bottom_offerprice);

            holder.bottomTotalLayout = (LinearLayout) convertView.findViewById(R.id.bottom_totalshares);

            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.download_progress);

            convertView.setTag(holder);
        }
        else {
            holder =(ViewHolder) convertView.getTag();
        }

        // Section row: card parts are hidden and the title is shown. "futureIPO" and "pastIPO" add
        // a day count from the fragment; for example, dayFuture 0 shows "---" in place of the
        // number.
        if (this.items.get(position) instanceof String) {
            final String sectionKey = (String) this.items.get(position);

            holder.headLayout.setVisibility(View.GONE);
            holder.bottomLayout.setVisibility(View.GONE);
            holder.sectionTitle.setVisibility(View.VISIBLE);

            if ("currentIPO".equals(sectionKey)) {
                holder.sectionTitle.setText(this.resources.getString(R.string.eiposubscription_section_current));
            } else if ("futureIPO".equals(sectionKey)) {
                holder.sectionTitle.setText(this.resources.getString(R.string.eiposubscription_section_future) + " " +
                    ((eipoFragment.dayFuture == 0) ? "---" : eipoFragment.dayFuture) + " " + this.resources.getString(R.string.eiposubscription_section_foot));
            } else if ("pastIPO".equals(sectionKey)) {
                holder.sectionTitle.setText(resources.getString(R.string.eiposubscription_section_closed) + " " +
                    ((eipoFragment.dayHist == 0) ? "---" : eipoFragment.dayHist) + " " + this.resources.getString(R.string.eiposubscription_section_foot));
            } else {
                holder.sectionTitle.setText(sectionKey);
            }

            // The view may be recycled from a stock row that had a click listener. Marking it not
            // clickable keeps the header from reacting to taps.
            convertView.setClickable(false);
        }
        else if (this.items.get(position) instanceof IPOStockStruct) {
            final IPOStockStruct ipo = (IPOStockStruct) this.items.get(position);
            final ViewHolder thisHolder = holder;
            final int itemPosition = position;
            // Records the list position on the struct. The queue-removal loop and
            // downloadNextQueued read it back, and it later reaches the handler as arg1.
            ipo.setPosition(itemPosition);

            holder.headLayout.setVisibility(View.VISIBLE);
            holder.sectionTitle.setVisibility(View.GONE);

            // Expanded rows move the listing date and offer price into the bottom section and hide
            // their header copies. The progress bar shows while the URL is either downloading
            // (quoteDataMap) or queued (settingsMap).
            if (selectedPositions.containsKey(position)) {
                holder.bottomLayout.setVisibility(View.VISIBLE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.bottomListingLayout.setVisibility(View.VISIBLE);
                holder.bottomOfferLayout.setVisibility(View.VISIBLE);

                holder.headListingLayout.setVisibility(View.GONE);
                holder.headOfferLayout.setVisibility(View.GONE);

                holder.bottomTotalLayout.setVisibility(View.VISIBLE);

                if(Util.quoteDataMap.containsKey(ipo.getPropspectusURL())
                        || Util.settingsMap.containsKey(ipo.getPropspectusURL())) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                }

            } else {
                holder.bottomLayout.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.bottomListingLayout.setVisibility(View.GONE);
                holder.bottomOfferLayout.setVisibility(View.GONE);
                holder.headListingLayout.setVisibility(View.VISIBLE);
                holder.headOfferLayout.setVisibility(View.VISIBLE);
                holder.bottomTotalLayout.setVisibility(View.GONE);
            }

            // The listener captures this row's holder and position. It toggles the same
            // visibilities directly, then calls notifyDataSetChanged, so getView redraws the row
            // from selectedPositions and the two stay in step.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedPositions.containsKey(itemPosition)) {
                        thisHolder.bottomLayout.setVisibility(View.GONE);
                        thisHolder.imageLayout.setVisibility(View.VISIBLE);
                        thisHolder.bottomListingLayout.setVisibility(View.GONE);
                        thisHolder.bottomOfferLayout.setVisibility(View.GONE);
                        thisHolder.headListingLayout.setVisibility(View.VISIBLE);
                        thisHolder.headOfferLayout.setVisibility(View.VISIBLE);
                        thisHolder.bottomTotalLayout.setVisibility(View.GONE);
                        selectedPositions.remove(itemPosition);
                    } else {
                        selectedPositions.put(itemPosition, "");
                        thisHolder.bottomLayout.setVisibility(View.VISIBLE);
                        thisHolder.imageLayout.setVisibility(View.GONE);
                        thisHolder.bottomListingLayout.setVisibility(View.VISIBLE);
                        thisHolder.bottomOfferLayout.setVisibility(View.VISIBLE);
                        thisHolder.headListingLayout.setVisibility(View.GONE);
                        thisHolder.headOfferLayout.setVisibility(View.GONE);
                        thisHolder.bottomTotalLayout.setVisibility(View.VISIBLE);
                    }
                    notifyDataSetChanged();
                    listView.smoothScrollToPosition(itemPosition);
                }
            });

            holder.stockCode.setText(ipo.getSecId());
            holder.stockName.setText(ipo.getStockName());

            String netDate;
            // Status "P" replaces the subscription window with the postponed label.
            if ("P".equals(ipo.getStatus())) {
                netDate = this.resources.getString(R.string.eiposubscription_label_postponed);
            } else {
                netDate = Util.formatSubscriptionTime(ipo.getSubStartTime(), context) + " - " + Util.formatSubscriptionTime(ipo.getSubCloseTime(), context);
            }
            holder.netDate.setText(netDate);

            String offerPrice;
            // A missing lower bound, or one of "0.0", means a single price. For example, from
            // "0.0" and to "12.5" gives "<ccy> <to>", while a non-zero from gives a "from-to"
            // range.
            if (ipo.getOfferPriceFrom() == null || ipo.getOfferPriceFrom().trim().equals("0.0")) {
                offerPrice = ipo.getCcy() + " " + Util.formatOfferPrice(ipo.getOfferPriceTo());
            } else {
                offerPrice = ipo.getCcy() + " " + Util.formatOfferPrice(ipo.getOfferPriceFrom()) + "-" + Util.formatOfferPrice(ipo.getOfferPriceTo());
            }

            holder.headerOfferPrice.setText(offerPrice);
            holder.bottomOfferPrice.setText(offerPrice);

            // The text shrinks as the string grows. For example, "HKD 10.00-12.50" has 15
            // characters, which is above 13 and below 17, so it is drawn at 13-2=11 dip. Lengths
            // 17 to 25 give 10, 26 to 32 give 6, and over 32 give 3. Every branch sets a size, so
            // recycled views never keep an old one.
            int priceLength = offerPrice.length();
            int sizeOffset = 0;
            
            if(priceLength > defaultTextSize && priceLength < 17){
                sizeOffset-= 2;
                holder.headerOfferPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize + sizeOffset);
                holder.bottomOfferPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (defaultTextSize + sizeOffset));
            }else if(priceLength >= 17 && priceLength < 26){
                sizeOffset-= 3;
                holder.headerOfferPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize + sizeOffset);
                holder.bottomOfferPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (defaultTextSize + sizeOffset));
            }else if(priceLength >= 26 && priceLength <= 32){
                sizeOffset-= 7;
                holder.headerOfferPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize + sizeOffset);
                holder.bottomOfferPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (defaultTextSize + sizeOffset));
            } else if(priceLength > 32){
                sizeOffset-= 10;
                holder.headerOfferPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize + sizeOffset);
                holder.bottomOfferPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (defaultTextSize + sizeOffset));
            } else {
                holder.headerOfferPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize);
                holder.bottomOfferPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize);
            }
            
            
            holder.denomination.setText(Util.formatShares(ipo.getLotSize()));
            holder.totalShares.setText((isNullOrZero(ipo.getTotalShare())) ? "---" : Util.formatShares(ipo.getTotalShare().doubleValue()));
            holder.handlingFee.setText(ipo.getHandlingFeeCcy() + " " + Util.formatPrice(ipo.getHandlingFee()));
            holder.publicShares.setText((isNullOrZero(ipo.getPublicShare())) ? "---" : Util.formatShares(ipo.getPublicShare()));
            holder.marginUse.setText(("Y".equals(ipo.getMarginStatus())) ? this.resources.getString(R.string.eipoapplications_ismarginuse_yes) : this.resources.getString(R.string.eipoapplications_ismarginuse_no));

            holder.priceFixDate.setText(formatDate(ipo.getPriceFixDate()));
            holder.headerListingDate.setText(formatDate(ipo.getListingDate()));
            holder.bottomListingDate.setText(formatDate(ipo.getListingDate()));
            holder.announceDate.setText(formatDate(ipo.getAnnounceDate()));
            holder.refundDate.setText(formatDate(ipo.getEstRefundDate()));

            // The button shows only for a non-future item with subStatus "Y" and subCutoff "N".
            // The click is then further gated by hasSelectedAccount.
            if (!ipo.isFuture() && "Y".equals(ipo.getSubStatus()) && "N".equals(ipo.getSubCutoff())) {
                holder.subscribeButton.setVisibility(View.VISIBLE);
            } else {
                holder.subscribeButton.setVisibility(View.GONE);
            }

            // The prospectus button appears only when a non-empty URL is set.
            if(ipo.getPropspectusURL() != null && !"".equals(ipo.getPropspectusURL())) {
                holder.resetButton.setVisibility(View.VISIBLE);
            } else {
                holder.resetButton.setVisibility(View.GONE);
            }

            holder.subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the disclaimer with the IPO ID and the selected account ID only when
                    // an account is selected; otherwise the tap does nothing.
                    if (eipoFragment.hasSelectedAccount()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("ipoId", ipo.getIpoId());
                        bundle.putString("accountId", eipoFragment.getSelectedAccount());
                        Fragment disclaimer = IpoDisclaimerFragment.newInstance(bundle, mainFragment);

                        mainFragment.showFragment(disclaimer);
                    }
                }
            });

            // Download and open pdf file
            holder.resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Check if a URL is set
                    if (ipo.getPropspectusURL() != null && !ipo.getPropspectusURL().equals("")) {

                        if (!ipo.getPropspectusURL().startsWith("http://") && !ipo.getPropspectusURL().startsWith("https://")) {
                            ipo.setPropspectusURL("http://" + ipo.getPropspectusURL());
                        }

                        // Check if the URL points to a pdf file
                        if (ipo.getPropspectusURL().endsWith(".pdf")) {
                            String[] urlParts = ipo.getPropspectusURL().split("/");
                            String fileName = urlParts[urlParts.length - 1];
                            String pdfDir = Util.getStoragePath(1, context) + "/core/pdf/";
                            final String filePath = pdfDir + fileName;

                            // Cancel downloading pdf if currently downloading
                            if (Util.quoteDataMap.containsKey(ipo.getPropspectusURL())) {
                                Util.quoteDataMap.get(ipo.getPropspectusURL()).cancelDownload();
                                Util.quoteDataMap.remove(ipo.getPropspectusURL());
                                thisHolder.progressBar.setVisibility(View.GONE);
                            }
                            // Remove pdf url from the queue if it is waiting to be downloaded
                            else if(Util.settingsMap.containsKey(ipo.getPropspectusURL())){
                                Util.settingsMap.remove(ipo.getPropspectusURL());
                                thisHolder.progressBar.setVisibility(View.GONE);

                                // Finds the queued entry by the list position recorded in
                                // setPosition and removes only the first match.
                                int queuedCount = Util.ipoStocks.size();

                                for(int i=0; i<queuedCount; i++){
                                    if(Util.ipoStocks.get(i).getPosition() == ipo.getPosition()){
                                        Util.ipoStocks.remove(i);
                                        break;
                                    }
                                }
                            }
                            // Open local file if file exists
                            else if (Util.fileExists(filePath)) {

                                // Open the file in a pdf viewer
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            openPdfFile(filePath);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            handler.sendEmptyMessage(4);
                                        }
                                    }
                                });
                                t.start();
                            }
                            // Start downloading if fewer than 3 files are downloading, otherwise queue it
                            else{ 
                                // Allows at most three downloads in quoteDataMap at once. A fourth
                                // request goes to the tail of Util.ipoStocks and its URL is marked
                                // in settingsMap, to be started later by downloadNextQueued.
                                if(Util.quoteDataMap.size() < 3){
                                    Util.ensureDirectory(pdfDir, context);
                                    startDownload(ipo.getPropspectusURL(), filePath, itemPosition);
                                }
                                else{
                                    Util.ipoStocks.add(ipo);
                                    Util.settingsMap.put(ipo.getPropspectusURL(), ipo.getPropspectusURL());
                                }
                                thisHolder.progressBar.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A URL that does not end in ".pdf" is probed over the network to
                            // decide between an external viewer and the in-app fragment.
                            probeProspectus(ipo);
                        }
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Refreshes the list first so rows redraw their progress bars. DownloadTask receives the
     * handler and the row position, which come back as the message code and arg1.
     */
    public void startDownload(String prospectusURL, String filePath, int position) {
        this.notifyDataSetChanged();

        new DownloadTask(this.context, prospectusURL, filePath, handler, position).execute();
    }

    String formatDate(String date) {
        // Returns "---" for null or empty input; anything else is passed to
        // Util.convertTimestampDate.
        return (date == null || date.length() < 1) ? "---" : Util.convertTimestampDate(date);
    }

    /**
     * Only replaces the list; the caller must call notifyDataSetChanged for the ListView to
     * redraw.
     */
    public void setItems(List items) {
        this.items = items;
    }

    /**
     * Holds every view of the shared row layout. It is stored as the row's tag so recycled rows
     * skip findViewById.
     */
    class ViewHolder {
        TextView sectionTitle;
        TextView stockCode;
        TextView stockName;
        TextView netDate;
        TextView denomination;
        TextView totalShares;
        TextView handlingFee;
        TextView publicShares;
        TextView marginUse;
        TextView priceFixDate;
        TextView announceDate;
        TextView refundDate;

        TextView headerListingDate;
        TextView bottomListingDate;

        TextView headerOfferPrice;
        TextView bottomOfferPrice;

        Button subscribeButton;
        Button resetButton;

        LinearLayout headLayout;
        LinearLayout bottomLayout;
        LinearLayout imageLayout;

        LinearLayout headListingLayout;
        LinearLayout bottomListingLayout;

        LinearLayout headOfferLayout;
        LinearLayout bottomOfferLayout;

        LinearLayout bottomTotalLayout;

        ProgressBar progressBar;
    }
}
