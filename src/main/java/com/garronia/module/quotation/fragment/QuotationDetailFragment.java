/*
 * Shows one quotation as an always-expanded list: a header row with name, number and total, a row
 * of download and email buttons, the item lines, an optional shipping row, and a net price row.
 * loadQuotation fetches the details by the quotation's uuid, and bindQuotation stores the result,
 * recomputes totals and hands out group positions in display order. QuotationAdapter then maps
 * each position back to a row kind by comparing it with those indices. The buttons fetch a PDF
 * report through PdfDownloadTask into app.storagePath and record its file name in
 * SharedPreferences under the uuid and update time. Later renders then offer to open or email the
 * stored copy, and the shared sendByEmail flag picks which happens after a download.
 */
package com.garronia.module.quotation.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.base.BaseFragment;
import com.garronia.model.ApiError;
import com.garronia.model.Promotion;
import com.garronia.model.Quotation;
import com.garronia.model.QuotationItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QuotationDetailFragment extends BaseFragment {
  /**
   * Passed with the detail fetch in loadQuotation as the request's tag.
   */
  protected String requestTag = QuotationDetailFragment.class.getSimpleName();

  // Group positions are assigned in display order; -1 marks a group that is not shown.
  private int productGroupIndex = -1;
  private int actionGroupIndex = -1;
  private int itemGroupIndex = -1;
  private int quantityGroupIndex = -1;
  private int shippingGroupIndex = -1;
  private int costGroupIndex = -1;

  private int summaryChildIndexA = -1;
  private int summaryChildIndexB = -1;
  /**
   * Start at 999 so that no cost child position matches before bindQuotation first runs;
   * bindQuotation resets both to -1 and then gives the net price row position 0.
   */
  private int totalChildIndex = 999;
  private int netPriceChildIndex = 999;

  /**
   * Serves both as the counter that hands out group positions and as the value getGroupCount
   * returns, so a group appears in the list only if it was given an index.
   */
  private int groupCount = 0;
  /**
   * Set to 1 when a shipping promotion was returned and 0 otherwise; costChildCount likewise
   * counts the rows of the cost group.
   */
  private int shippingChildCount = 0;
  private int summaryChildCounter = 0;
  private int costChildCount = 0;

  private Quotation quotation;
  private Promotion shipping;
  private List<QuotationItem> items = new ArrayList<>();

  /**
   * Summed from the item lines in bindQuotation, e.g. 2 × "150.00" plus 1 × "99.50" gives quantity
   * 3 and price 399.5.
   */
  private int totalQuantity = 0;
  private double totalPrice = 0d;

  private QuotationAdapter adapter;
  private ExpandableListView listView;

  private boolean sendByEmail = false;

  /**
   * Runs when the detail fetch succeeds and rebuilds all layout state from scratch. With shipping,
   * the positions are product 0, action 1, items 2, shipping 3 and cost 4, giving groupCount 5.
   * Without shipping, cost takes 3 and groupCount is 4. A product price that is not numeric throws
   * NumberFormatException here and stops the bind.
   */
  private void bindQuotation(Quotation quotation, List<QuotationItem> qitems, Promotion shipping) {
    this.quotation = quotation;
    this.items = qitems;
    this.shipping = shipping;

    // Cleared first so that a refresh does not add onto the sums from the previous fetch.
    totalQuantity = 0;
    totalPrice = 0;

    for (int i = 0, size = items.size(); i < size; i++) {
      QuotationItem qi = items.get(i);
      totalQuantity += qi.quantity;
      totalPrice += qi.quantity * Double.parseDouble(qi.product.price);
    }

    // Counters restart at zero so that every refresh numbers the groups again from the top.
    groupCount = 0;
    shippingChildCount = 0;
    summaryChildCounter = 0;
    costChildCount = 0;

    productGroupIndex = -1;
    actionGroupIndex = -1;
    itemGroupIndex = -1;
    quantityGroupIndex = -1;
    shippingGroupIndex = -1;
    costGroupIndex = -1;

    productGroupIndex = groupCount++;

    summaryChildIndexA = -1;
    summaryChildIndexB = -1;

    totalChildIndex = -1;
    netPriceChildIndex = -1;

    actionGroupIndex = groupCount++;
    itemGroupIndex = groupCount++;

    // The shipping group exists only when the fetch returned a promotion; otherwise its index
    // stays -1 and the cost group moves up one slot.
    if (shipping != null) {
      shippingGroupIndex = groupCount++;
      shippingChildCount++;
    }

    costGroupIndex = groupCount++;

    // The net price row is the cost group's only child, at position 0, which leaves costChildCount
    // at 1.
    netPriceChildIndex = costChildCount++;

    summaryChildIndexA = summaryChildCounter++;
    summaryChildIndexB = summaryChildCounter++;

    // A new adapter makes the list read groupCount and the child counts again from the freshly
    // assigned indices.
    adapter = new QuotationAdapter(getActivity());
    listView.setAdapter(adapter);
  }

  /**
   * Wires the list before any data has arrived; groupCount is still 0 then, so the list stays
   * empty until bindQuotation installs its own adapter.
   */
  @Override
  protected void applyTiledBackground() {
    super.applyTiledBackground();

    listView = (ExpandableListView) rootView.findViewById(R.id.listView);
    adapter = new QuotationAdapter(getActivity());

    listView.setAdapter(adapter);
    // Consuming every group click keeps groups from collapsing, and getGroupView expands each
    // group as it is drawn, so all rows stay visible.
    listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

      @Override
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
      }
    });
    listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
          int childPosition, long id) {

        if (groupPosition == actionGroupIndex) {
          if (childPosition == summaryChildIndexA) {

          } else if (childPosition == summaryChildIndexB) {

          }
        }
        return false;
      }
    });
  }

  /**
   * Restores the quotation saved by onSaveInstanceState; onCreateView then replaces it with the
   * "quotation" argument.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("QuotationDetail01Fragment:DATA"))
        quotation = savedInstanceState.getParcelable("QuotationDetail01Fragment:DATA");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = (ViewGroup) inflater.inflate(R.layout.fragment_order_detail, container, false);

    // The fragment must be created with arguments, since getArguments() is dereferenced directly;
    // a missing "quotation" entry leaves the field null, and loadQuotation then does nothing.
    quotation = getArguments().getParcelable("quotation");

    // Must run before loadQuotation, because the fetch callback's bindQuotation calls setAdapter
    // on listView.
    applyTiledBackground();
    loadQuotation();

    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    trackScreen("Quotation Detail");
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the summary quotation is saved; the items and shipping are fetched again by
    // loadQuotation.
    outState.putParcelable("QuotationDetail01Fragment:DATA", quotation);
  }

  @Override
  public void refresh(View view) {
    loadQuotation();
  }

  /**
   * Fetches by uuid and either binds the result or routes the error by its code. goHomeErrorCode
   * shows the error and exits, memberErrorCode asks the user to log in, and any other code offers
   * a retry. The code is compared with equals, so an error whose code is null throws.
   */
  private void loadQuotation() {
    if (quotation == null) return;

    String quotationId = quotation.uuid;
    Quotation.fetchQuotationDetail(getActivity(), quotationId, requestTag,
        new Quotation.QuotationDetailCallback() {
          @Override
          public void onResult(Quotation result, List<QuotationItem> items, Promotion shipping,
              ApiError error) {
            if (error == null) {
              bindQuotation(result, items, shipping);
            } else if (error.code.equals(app.goHomeErrorCode)) {
              showErrorAndExit(error.message);
            } else if (error.code.equals(app.memberErrorCode)) {
              showMessageAndLogin(error.message);
            } else {
              showRetryMessage(error.message);
            }
          }
        });
  }

  /**
   * Builds rows straight from the fragment's fields rather than from getGroup or getChild. Each
   * child branch reuses convertView only when its tag holds that branch's holder type, because the
   * list can hand back a recycled row from a different group.
   */
  private class QuotationAdapter extends BaseExpandableListAdapter {
    private Context context;
    private LayoutInflater inflater;
    private DecimalFormat priceFormat;
    private Typeface boldTypeface;
    private Typeface regularTypeface;
    private ImageLoader imageLoader;

    public QuotationAdapter(Context context) {
      super();

      // Shared loader from the application singleton, passed to every NetworkImageView so item
      // images load through one cache.
      imageLoader = MyApplication.getInstance().getImageLoader();

      this.context = context;
      this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The typefaces are read from asset files each time an adapter is built, and bindQuotation
      // builds one for every fetch.
      this.boldTypeface =
          Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Bold.ttf");
      this.regularTypeface =
          Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Regular.ttf");
      // Groups thousands and always shows two decimals, e.g. 1234.5 becomes "1,234.50"; because
      // the integer digits are all optional, 0.5 becomes ".50".
      priceFormat = new DecimalFormat("###,###,###.00");
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return false;
    }

    /**
     * Both returns are null and every id is 0, which matches hasStableIds returning false.
     */
    @Override
    public Object getGroup(int groupPosition) {
      return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
      return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      return 0;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean b,
        View convertView, ViewGroup viewGroup) {
      View view;

      // The header row is inflated fresh on each call without reuse. Its code reads, for example,
      // prefix "QT" and number 42 as "QT00042 (created)". Its amount is the server's totalPrice
      // plus shippingCost.
      if (groupPosition == productGroupIndex) {
        view = inflater.inflate(R.layout.cell_quotation_item, viewGroup, false);

        TextView lblName = (TextView) view.findViewById(R.id.lblQuotationName);
        TextView lblCode = (TextView) view.findViewById(R.id.lblQuotationNumber);
        TextView lblPrice = (TextView) view.findViewById(R.id.lblTotalPrice);
        View chevron = view.findViewById(R.id.imgChevron);
        chevron.setVisibility(View.GONE);

        lblName.setTypeface(boldTypeface);
        lblCode.setTypeface(regularTypeface);
        lblPrice.setTypeface(regularTypeface);

        lblName.setText(quotation.name);
        lblCode.setText(String.format("%s%05d (%s)", quotation.quotationPrefix,
            quotation.quotationNumber, quotation.created));
        lblPrice.setText(String.format("%s%s", app.shopInfo.currency,
            priceFormat.format(quotation.totalPrice + (double) quotation.shippingCost)));
      } else if (groupPosition == quantityGroupIndex) {

        QuantityViewHolder holder;

        if (convertView != null && convertView.getTag() instanceof QuantityViewHolder)
          holder = (QuantityViewHolder) convertView.getTag();
        else {
          convertView = inflater.inflate(R.layout.cell_cart_product_summary, viewGroup, false);

          holder = new QuantityViewHolder();
          holder.quantityView = (TextView) convertView.findViewById(R.id.lblTotalQuantity);
          holder.itemPriceView = (TextView) convertView.findViewById(R.id.lblTotalItemPrice);
          holder.labelQuantityView =
              (TextView) convertView.findViewById(R.id.lblLabelTotalQuantity);
          holder.labelItemPriceView =
              (TextView) convertView.findViewById(R.id.lblLabelTotalItemPrice);

          holder.quantityView.setTypeface(regularTypeface);
          holder.itemPriceView.setTypeface(regularTypeface);
          holder.labelQuantityView.setTypeface(boldTypeface);
          holder.labelItemPriceView.setTypeface(boldTypeface);
        }

        convertView.setTag(holder);

        holder.quantityView.setText(String.valueOf(totalQuantity));
        holder.itemPriceView.setText(
            String.format("%s%s", app.shopInfo.currency, priceFormat.format(totalPrice)));

        view = convertView;
      } else if (groupPosition == shippingGroupIndex) {
        // The shipping group has at most one child, so any other position gets no view.
        if (childPosition == 0) {

          ShippingViewHolder holder;

          if (convertView != null && convertView.getTag() instanceof ShippingViewHolder)
            holder = (ShippingViewHolder) convertView.getTag();
          else {
            convertView = inflater.inflate(R.layout.cell_shipping_choice, viewGroup, false);

            holder = new ShippingViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.lblName);
            holder.detailView = (TextView) convertView.findViewById(R.id.lblDetail);
            holder.durationView = (TextView) convertView.findViewById(R.id.lblDuration);
            holder.costView = (TextView) convertView.findViewById(R.id.lblCost);
            holder.radioView = (ImageView) convertView.findViewById(R.id.imgRadio);

            holder.nameView.setTypeface(boldTypeface);
            holder.detailView.setTypeface(regularTypeface);
            holder.costView.setTypeface(boldTypeface);
            holder.durationView.setTypeface(regularTypeface);
          }

          holder.nameView.setText(shipping.name);
          holder.detailView.setText(shipping.detail);
          // The detail text is set but the view is hidden, so only the name, duration and cost
          // show.
          holder.detailView.setVisibility(View.GONE);

          if (shipping.duration != null) {
            holder.durationView.setText(shipping.duration);
            holder.durationView.setVisibility(View.VISIBLE);
          } else {
            holder.durationView.setVisibility(View.GONE);
          }

          // The cost bypasses priceFormat, so it appears as the number's plain Java text after the
          // currency.
          holder.costView.setText(
              String.format("%s%s", app.shopInfo.currency, String.valueOf(quotation.shippingCost)));
          // The radio is always drawn as selected, since the quotation carries exactly one
          // shipping choice.
          holder.radioView.setImageResource(R.drawable.radio_selected);

          convertView.setTag(holder);

          view = convertView;
        } else {
          view = null;
        }
      } else if (groupPosition == costGroupIndex) {

        if (childPosition == totalChildIndex) {
          PriceViewHolder holder;

          if (convertView != null && convertView.getTag() instanceof PriceViewHolder) {
            holder = (PriceViewHolder) convertView.getTag();
          } else {
            convertView = inflater.inflate(R.layout.cell_cart_summary, viewGroup, false);

            holder = new PriceViewHolder();
            holder.totalPriceView = (TextView) convertView.findViewById(R.id.lblTotalPrice);
            holder.labelView = (TextView) convertView.findViewById(R.id.lblLabelTotalPrice);
            holder.totalPriceView.setTypeface(boldTypeface);
            holder.labelView.setTypeface(boldTypeface);
          }

          convertView.setTag(holder);

          holder.totalPriceView.setText(String.format("%s%s", app.shopInfo.currency,
              priceFormat.format(totalPrice + (double) quotation.shippingCost)));

          view = convertView;
        } else if (childPosition == netPriceChildIndex) {
          PriceViewHolder holder;

          if (convertView != null && convertView.getTag() instanceof PriceViewHolder) {
            holder = (PriceViewHolder) convertView.getTag();
          } else {
            convertView = inflater.inflate(R.layout.cell_cart_summary, viewGroup, false);

            holder = new PriceViewHolder();
            holder.totalPriceView = (TextView) convertView.findViewById(R.id.lblTotalPrice);
            holder.labelView = (TextView) convertView.findViewById(R.id.lblLabelTotalPrice);
            holder.totalPriceView.setTypeface(boldTypeface);
            holder.labelView.setTypeface(boldTypeface);
          }

          // The label is set on every bind because the same cell layout and holder type serve both
          // cost rows.
          holder.labelView.setText(R.string.net_price);

          convertView.setTag(holder);

          String priceText = String.format("%s%s", app.shopInfo.currency,
              priceFormat.format(quotation.totalPrice + (double) quotation.shippingCost));

          SpannableString spanString = new SpannableString(priceText);
          spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

          holder.totalPriceView.setText(spanString);

          view = convertView;
        } else {
          view = null;
        }
      } else if (groupPosition == itemGroupIndex) {

        ItemViewHolder holder;

        if (convertView != null && convertView.getTag() instanceof ItemViewHolder)
          holder = (ItemViewHolder) convertView.getTag();
        else {
          convertView = inflater.inflate(R.layout.cell_list_orderitem, viewGroup, false);

          holder = new ItemViewHolder();
          holder.imageView = (NetworkImageView) convertView.findViewById(R.id.imgItem);
          holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
          holder.nameView = (TextView) convertView.findViewById(R.id.lblName);
          holder.quantityView = (TextView) convertView.findViewById(R.id.lblQuantity);
          holder.totalView = (TextView) convertView.findViewById(R.id.lblTotal);
          holder.itemPriceView = (TextView) convertView.findViewById(R.id.lblItemPrice);
          holder.multiplyView = (TextView) convertView.findViewById(R.id.lblMultiply);

          holder.progressBar.setVisibility(View.GONE);

          holder.itemPriceView.setTypeface(boldTypeface);
          holder.nameView.setTypeface(regularTypeface);
          holder.quantityView.setTypeface(boldTypeface);
          holder.totalView.setTypeface(boldTypeface);
          holder.multiplyView.setTypeface(boldTypeface);
        }

        convertView.setTag(holder);

        // The child position indexes items directly; getChildrenCount reports items.size() for
        // this group, so the index stays in range.
        final QuotationItem item = items.get(childPosition);

        holder.nameView.setText(item.product.name);

        // A fitImage value of 1 letterboxes the whole picture; any other value crops it to fill
        // the frame.
        if (item.product.fitImage == 1)
          holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        else
          holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        holder.itemPriceView.setText(
            String.format("%s%s", app.shopInfo.currency,
                priceFormat.format(Double.parseDouble(item.product.price))));
        holder.quantityView.setText(String.valueOf(item.quantity));
        // The line total is quantity times the parsed unit price, e.g. 3 × "19.90" gives 59.699…,
        // which priceFormat rounds to "59.70".
        holder.totalView.setText(
            String.format("%s%s", app.shopInfo.currency,
                priceFormat.format(item.quantity * Double.parseDouble(item.product.price))));

        // Passing a null URL on a recycled view drops any earlier load before the placeholder is
        // set. With an image, a default of 0 leaves no placeholder while loading.
        if (item.product.image != null) {
          holder.imageView.setDefaultImageResId(0);
          holder.imageView.setImageUrl(item.product.image.url, imageLoader);
        } else {
          holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
          holder.imageView.setImageUrl(null, imageLoader);
          holder.imageView.setImageResource(R.drawable.noimage_3column);
        }

        view = convertView;
      } else if (groupPosition == actionGroupIndex) {
        ActionViewHolder holder;

        if (convertView != null && convertView.getTag() instanceof ActionViewHolder)
          holder = (ActionViewHolder) convertView.getTag();
        else {
          convertView = inflater.inflate(R.layout.cell_quotation_action_btn, viewGroup, false);

          holder = new ActionViewHolder();
          holder.downloadButton = (Button) convertView.findViewById(R.id.btnDownload);
          holder.emailButton = (Button) convertView.findViewById(R.id.btnEmail);

          holder.downloadButton.setTypeface(boldTypeface);
          holder.emailButton.setTypeface(boldTypeface);
        }

        convertView.setTag(holder);

        // Looks for a PDF from an earlier download. The key joins uuid and update time with ":",
        // and the stored value is the file name without ".pdf". A quotation updated on the server
        // gets a new key, so its older file is not found and the button offers a fresh download.
        File file = null;
        boolean exists = false;

        SharedPreferences sharedPref = getActivity().getSharedPreferences(
            getString(R.string.preference_file_quotation_key), Context.MODE_PRIVATE);

        if (sharedPref.contains(quotation.uuid + ":" + quotation.updated)) {
          String fileName = sharedPref.getString(quotation.uuid + ":" + quotation.updated, "");
          String filePath = app.storagePath + File.separator + fileName + ".pdf";
          file = new File(filePath);
          exists = file.exists();
        }

        holder.downloadButton.setText(exists ? R.string.open : R.string.download_quotation);

        // The listeners capture the file state as of this bind; onDownloaded calls
        // notifyDataSetChanged so the row rebinds and picks up the new file.
        final boolean exists2 = exists;
        final File pdfFile = file;

        holder.downloadButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            if (exists2)
              openPdf(pdfFile);
            else {
              // sendByEmail is a fragment field read in onDownloaded, so the button tapped last
              // decides whether the downloaded file is opened or emailed.
              sendByEmail = false;
              // The file name is the prefix and zero-padded number, e.g. "QT00042", saved as
              // QT00042.pdf. The report URL carries the quotation uuid and the shop id as query
              // parameters.
              new PdfDownloadTask(String.format("%s%05d", quotation.quotationPrefix,
                  quotation.quotationNumber)).execute(
                  MyApplication.getInstance().apiHostnameReport + "/quotation.jsp?uuid=" + quotation.uuid + "&shop="
                      + app.shopInfo.shopId);
            }
          }
        });

        holder.emailButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            if (exists2)
              emailPdf(pdfFile);
            else {
              sendByEmail = true;
              new PdfDownloadTask(String.format("%s%05d", quotation.quotationPrefix,
                  quotation.quotationNumber)).execute(
                  MyApplication.getInstance().apiHostnameReport + "/quotation.jsp?uuid=" + quotation.uuid + "&shop="
                      + app.shopInfo.shopId);
            }
          }
        });

        view = convertView;
      } else {
        view = null;
      }

      return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      if (groupPosition == productGroupIndex)
        return 1;
      else if (groupPosition == quantityGroupIndex)
        return 1;
      else if (groupPosition == shippingGroupIndex)
        return shippingChildCount;
      else if (groupPosition == costGroupIndex)
        return costChildCount;
      else if (groupPosition == itemGroupIndex) {
        // Reports no item rows while the item list is null.
        return items == null ? 0 : items.size();
      } else if (groupPosition == actionGroupIndex)
        return 1;
      else
        return 0;
    }

    /**
     * Expanding each group as it is drawn keeps every child row on screen. The product and action
     * groups fall through to an empty View, so they have no visible header.
     */
    @Override
    public View getGroupView(int groupPosition, boolean b, View convertView, ViewGroup viewGroup) {
      ((ExpandableListView) viewGroup).expandGroup(groupPosition);

      if (groupPosition == itemGroupIndex) {
        View view = inflater.inflate(R.layout.view_group_order_summary, viewGroup, false);

        TextView lblName = (TextView) view.findViewById(R.id.lblSummary);
        ImageView imgView = (ImageView) view.findViewById(R.id.img);

        // The count comes from the server's quotation.totalQuantity, not from the totalQuantity
        // summed in bindQuotation.
        String label = String.format(Locale.getDefault(), "%s (%d items)",
            getString(R.string.order_items), quotation.totalQuantity);

        lblName.setTextColor(ContextCompat.getColor(context, R.color.black_gray));
        imgView.setImageResource(R.drawable.box_package);

        lblName.setText(label);

        return view;
      } else if (groupPosition == shippingGroupIndex) {
        View view = inflater.inflate(R.layout.view_group_order_summary, viewGroup, false);

        TextView lblName = (TextView) view.findViewById(R.id.lblSummary);
        ImageView imgView = (ImageView) view.findViewById(R.id.img);

        String label = getString(R.string.shipping);

        lblName.setTextColor(ContextCompat.getColor(context, R.color.black_gray));
        imgView.setImageResource(R.drawable.truck);

        lblName.setText(label);

        return view;
      } else if (groupPosition == costGroupIndex) {
        View view = inflater.inflate(R.layout.view_group_order_summary, viewGroup, false);

        TextView lblName = (TextView) view.findViewById(R.id.lblSummary);
        ImageView imgView = (ImageView) view.findViewById(R.id.img);

        String label = getString(R.string.cost_summary);

        lblName.setTextColor(ContextCompat.getColor(context, R.color.black_gray));
        imgView.setImageResource(R.drawable.wallet);

        lblName.setText(label);

        return view;
      } else {
        return new View(context);
      }
    }

    @Override
    public int getGroupCount() {
      return groupCount;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    /**
     * The holder classes cache the child lookups of one cell layout each; getChildView stores them
     * in the view's tag and checks their type before reuse.
     */
    private class QuantityViewHolder {
      public TextView quantityView;
      public TextView itemPriceView;
      public TextView labelQuantityView;
      public TextView labelItemPriceView;
    }

    private class PriceViewHolder {
      public TextView totalPriceView;
      public TextView labelView;
    }

    private class ActionViewHolder {
      public Button downloadButton;
      public Button emailButton;
    }

    private class ItemViewHolder {
      public NetworkImageView imageView;
      public ProgressBar progressBar;
      public TextView nameView;
      public TextView quantityView;
      public TextView totalView;
      public TextView itemPriceView;
      public TextView multiplyView;
    }

    private class ShippingViewHolder {
      public TextView nameView;
      public TextView detailView;
      public TextView costView;
      public ImageView radioView;
      public TextView durationView;
    }
  }

  /**
   * Builds a content URI through FileProvider on API 24 and above, using the package name plus
   * ".provider" as authority, and a plain file URI below that. It grants read and write access to
   * every activity that can view a PDF, then starts a viewer with no history entry. If no viewer
   * exists, a message offers the store listing, falling back from the market scheme to the web
   * page.
   */
  private void openPdf(File outputFile) {
    Uri path;

    if (Build.VERSION.SDK_INT >= 24) {
      path = FileProvider.getUriForFile(getActivity(),
          getActivity().getApplicationContext().getPackageName() + ".provider", outputFile);
    } else {
      path = Uri.fromFile(outputFile);
    }

    Intent intent = new Intent();
    intent.setDataAndType(path, "application/pdf");
    intent.setAction(Intent.ACTION_VIEW);

    List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent,
        PackageManager.MATCH_DEFAULT_ONLY);

    for (ResolveInfo resolveInfo : resInfoList) {
      String packageName = resolveInfo.activityInfo.packageName;
      getActivity().grantUriPermission(packageName, path, Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    try {
      Intent intent2 = new Intent(Intent.ACTION_VIEW);
      intent2.setDataAndType(path, "application/pdf");
      intent2.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      startActivity(intent2);
    } catch (ActivityNotFoundException e) {
      showMessage(getString(R.string.please_download_pdf_app),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.adobe.reader")));
              } catch (ActivityNotFoundException ex) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=com.adobe.reader")));
              }
            }
          });
      e.printStackTrace();
    }
  }

  /**
   * Builds the URI and grants access the same way as openPdf; the grants go to the apps that
   * answer a PDF view query. It then opens a chooser to send the file as a stream, with a subject
   * such as "Quotation QT00042".
   */
  private void emailPdf(File outputFile) {
    Uri path;

    if (Build.VERSION.SDK_INT >= 24) {
      path = FileProvider.getUriForFile(getActivity(),
          getActivity().getApplicationContext().getPackageName() + ".provider", outputFile);
    } else {
      path = Uri.fromFile(outputFile);
    }

    Intent intent = new Intent();
    intent.setDataAndType(path, "application/pdf");
    intent.setAction(Intent.ACTION_VIEW);

    List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent,
        PackageManager.MATCH_DEFAULT_ONLY);

    for (ResolveInfo resolveInfo : resInfoList) {
      String packageName = resolveInfo.activityInfo.packageName;
      getActivity().grantUriPermission(packageName, path, Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("vnd.android.cursor.dir/email");
    sendIntent.putExtra(Intent.EXTRA_STREAM, path);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT,
        "Quotation " + String.format("%s%05d", quotation.quotationPrefix, quotation.quotationNumber));
    startActivity(Intent.createChooser(sendIntent, "Send email..."));
  }

  /**
   * Downloads the quotation PDF. onPreExecute runs on the main thread, shows progress and deletes
   * any old copy; doInBackground saves the body as fileName plus ".pdf"; onPostExecute hands off
   * to onDownloaded.
   */
  class PdfDownloadTask extends AsyncTask<String, String, String> {
    private String fileName;

    public PdfDownloadTask(String fileName) {
      super();

      this.fileName = fileName;
    }

    protected String downloadFile(final String... strings) {

      int count;
      InputStream input = null;
      OutputStream output = null;

      try {
        URL url = new URL(strings[0]);
        URLConnection conexion = url.openConnection();

        // Asking for an uncompressed body keeps getContentLength in step with the bytes actually
        // read.
        conexion.setRequestProperty("Accept-Encoding", "identity");
        conexion.connect();

        int lenghtOfFile = conexion.getContentLength();

        // The body is read through url.openStream(); the connection above is used only for its
        // content length.
        input = new BufferedInputStream(url.openStream(), 8192);

        String outputFilePath =
            app.storagePath + File.separator + fileName + ".pdf";

        output = new FileOutputStream(outputFilePath);

        byte data[] = new byte[1024];

        long total = 0;

        while ((count = input.read(data)) != -1) {
          total += count;
          // Percentage of the reported length read so far, e.g. 4096 of 8192 bytes gives 50.
          int progress = (int) (total * 100 / lenghtOfFile);
          publishProgress("" + progress);
          output.write(data, 0, count);
        }

        output.flush();

        output.close();
        input.close();

      } catch (Exception e) {
        // A failure removes the partly written file, so success is judged later purely by whether
        // the file exists.
        new File(app.storagePath + File.separator + fileName + ".pdf").delete();
        Log.e("Error: ", e.getMessage());
      } finally {
        if (output != null) {
          try { output.close(); } catch (Exception ignored) { }
        }
        if (input != null) {
          try { input.close(); } catch (Exception ignored) { }
        }
      }

      // Always returns null; onDownloaded judges success by whether the file exists instead.
      return null;
    }

    protected void onProgress(final String... progress) {}

    protected void onDownloaded(final String result) {
      // Progress is hidden before the early return so the indicator clears even when the screen
      // has already closed.
      showProgress(false);
      // A screen closed during the download has no activity left to record or open the file in.
      if (!isAdded())
        return;

      String outputFilePath =
          app.storagePath + File.separator + fileName + ".pdf";
      File outputFile = new File(outputFilePath);

      // onPreExecute deletes any old file and a failed download removes its partial file, so a
      // file here is a complete download.
      if (outputFile.exists()) {

        SharedPreferences sharedPref = getActivity().getSharedPreferences(
            getString(R.string.preference_file_quotation_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(quotation.uuid + ":" + quotation.updated, fileName);
        // commit writes synchronously, so the notifyDataSetChanged rebind that follows already
        // finds the new key and shows the open label.
        editor.commit();

        adapter.notifyDataSetChanged();

        logEvent("ui_action", "open_quotation",
            String.format("%s%05d", quotation.quotationPrefix, quotation.quotationNumber));

        if (sendByEmail)
          emailPdf(outputFile);
        else
          openPdf(outputFile);

      } else {
        // Reached when the download failed and its partial file was removed.
        showMessage("File not found!");
      }
    }

    @Override
    protected void onPostExecute(final String result) {
      onDownloaded(result);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      showProgress(true);

      String outputFilePath =
          app.storagePath + File.separator + fileName + ".pdf";
      File outputFile = new File(outputFilePath);

      // Removing a leftover copy first keeps an old file from passing the existence check in
      // onDownloaded.
      if (outputFile.exists()) {
        outputFile.delete();
      }
    }

    @Override
    protected String doInBackground(final String... params) {
      return downloadFile(params);
    }

    @Override
    protected void onProgressUpdate(final String... progress) {
      onProgress(progress);
    }
  }
}
