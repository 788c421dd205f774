/*
 * Shows an order's status and total and collects a payment confirmation: the amount transferred, a
 * bank account picked in BankListActivity, a payment date and time from a dialog, and an optional
 * image from the camera or gallery. Each choice is stored in a field, and updateViews redraws all
 * four screen sections from those fields, so the handlers that change a choice set the field first
 * and then call it. confirmPaymentAction checks the fields and starts PaymentSubmitTask, which
 * posts a multipart form on a background thread and passes its outcome through inherited flags
 * that showResult reads on the UI thread. The bank and the date/time strings survive recreation
 * through the saved instance state.
 */
package com.garronia.module.order;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.helper.MultipartRequest;
import com.garronia.model.ApiError;
import com.garronia.model.BankAccount;
import com.garronia.model.Order;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPaymentActivity extends AbstractActivity {
    /**
     * Set to true only once a picked or captured image has decoded; the submit task sends an image
     * only when this flag is set and attachedBitmap is not null.
     */
    private boolean hasAttachedImage = false;
    /**
     * File the camera apps are told to write their photo to, and the fallback source read when the
     * image result carries no data URI.
     */
    private String attachmentPath = MyApplication.getInstance().storagePath + "/attachment.jpg";
    private Order order;
    private Bitmap attachedBitmap = null;
    private File tempPhotoFile;
    private Dialog dateTimeDialog;
    /**
     * Date as "yyyy-MM-dd" and time as "HH:mm", sent as form fields and saved in the instance
     * state.
     */
    private String paymentDateString,paymentTimeString;
    /**
     * Non-null once a date has been chosen or restored; updatePaymentDateView and
     * confirmPaymentAction use it as the "date picked" test.
     */
    private Date paymentDate;
    private BankAccount bankAccount;
    /**
     * Copied from amountInput only when a submit passes the empty check, and sent as typed without
     * being parsed.
     */
    private String transferringMoney;
    private PaymentSubmitTask paymentSubmitTask;
    private EditText amountInput;
    private DecimalFormat amountFormat;
    private ImageView statusIcon,attachedImage;
    private TextView statusLabel,orderNumberLabel,totalPriceLabel,paymentDateLabel,paymentTimeLabel;
    private TextView bankBranchLabel,bankAccountNoLabel,bankAccountNameLabel;
    private Button selectBankButton,paymentDateTimeButton;
    private NetworkImageView bankImage;
    private View bankAccountLayout,paymentDateTimeLayout,attachedLayout,unattachedLayout;


    /**
     * Decodes the image at a reduced size to limit memory. The first pass reads only the
     * dimensions, and the second decodes the pixels with a power-of-two inSampleSize.
     */
    private Bitmap loadScaledBitmap(Uri pickedImage) throws FileNotFoundException{
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A stream is used up after decoding, so the bounds pass and the pixel pass each open and
        // close their own.
        InputStream boundsStream = getContentResolver().openInputStream(pickedImage);
        try{
            BitmapFactory.decodeStream(boundsStream,null,options);
        }finally{
            closeQuietly(boundsStream);
        }
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int scale = 1;
        // Halves the size while both halves stay at least 400. For example, 3200x2400 becomes
        // 1600x1200 (scale 2) and then 800x600 (scale 4); the next halving would make the height
        // 300, so the loop stops at scale 4. If the bounds could not be read, the sides are -1, so
        // -1/2 is 0 and the scale stays 1.
        while(true){
            if((imageWidth/2)<400){
                break;
            }
            if((imageHeight/2)<400){
                break;
            }
            imageHeight /= 2;
            imageWidth /= 2;
            scale *= 2;
        }
        BitmapFactory.Options newOptions = new BitmapFactory.Options();
        newOptions.inSampleSize = scale;
        InputStream imageStream = getContentResolver().openInputStream(pickedImage);
        try{
            return BitmapFactory.decodeStream(imageStream,null,newOptions);
        }finally{
            closeQuietly(imageStream);
        }
    }

    /**
     * Close failures are only logged, so they never hide the bitmap being returned or an exception
     * already thrown.
     */
    private void closeQuietly(InputStream stream){
        if(stream==null) return;
        try{
            stream.close();
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Every state change ends here, and each section picks its own visibility from whether its
     * field is null. The views must already be bound by setupToolbar.
     */
    private void updateViews(){
        updateOrderView();
        updateBankAccountView();
        updatePaymentDateView();
        updateAttachmentView();
    }

    /**
     * The bitmap is shown only when present; otherwise the "no attachment" layout is shown.
     */
    private void updateAttachmentView(){
        if(attachedBitmap == null){
            attachedLayout.setVisibility(View.GONE);
            unattachedLayout.setVisibility(View.VISIBLE);
        }else{
            attachedLayout.setVisibility(View.VISIBLE);
            unattachedLayout.setVisibility(View.GONE);
            attachedImage.setImageBitmap(attachedBitmap);
        }
    }

    /**
     * The date is formatted from paymentDate, but the time comes from paymentTimeString, because
     * paymentDate carries only the chosen day.
     */
    private void updatePaymentDateView(){
        if(paymentDate == null){
            paymentDateTimeButton.setVisibility(View.VISIBLE);
            paymentDateTimeLayout.setVisibility(View.GONE);
        }else{
            paymentDateTimeButton.setVisibility(View.GONE);
            paymentDateTimeLayout.setVisibility(View.VISIBLE);
            paymentDateLabel.setText(DateFormat.format("MMM dd, yyyy", paymentDate));
            paymentTimeLabel.setText(paymentTimeString);
        }
    }

    /**
     * Shows either the pick button or the chosen bank's branch, account number, name and logo,
     * loaded from its URL through the application image loader.
     */
    private void updateBankAccountView(){
        if(bankAccount == null){
            bankAccountLayout.setVisibility(View.GONE);
            selectBankButton.setVisibility(View.VISIBLE);
        }else{
            bankAccountLayout.setVisibility(View.VISIBLE);
            selectBankButton.setVisibility(View.GONE);
            bankBranchLabel.setText(String.format("%s: %s",getString(R.string.acc_branch),bankAccount.branch));
            bankAccountNoLabel.setText(String.format("%s: %s",getString(R.string.acc_no_abbr),bankAccount.accountNumber));
            bankAccountNameLabel.setText(String.format("%s: %s",getString(R.string.acc_name),bankAccount.accountName));
            bankImage.setImageUrl(bankAccount.bankImage,MyApplication.getInstance().getImageLoader());
        }
    }

    /**
     * Skips everything when no order was passed in. %06d zero-pads the number, so 42 shows as
     * "000042".
     */
    private void updateOrderView(){
        if(order==null) return;
        orderNumberLabel.setText(String.format(Locale.getDefault(),"%s: %06d",
                getString(R.string.order_number_abbr),order.orderNumber));
        // The total is price plus shipping minus discount. For example, 1000 + 50 - 100 gives 950,
        // shown as "950.00"; 1234567.5 shows as "1,234,567.50".
        totalPriceLabel.setText(String.format(Locale.getDefault(),"%s%s",app.shopInfo.currency,
                amountFormat.format((order.totalPrice + (double)order.shippingCost) - (double)order.discount)));
        // Maps each status code to its label text, colour and icon. A code not listed here leaves
        // the status views as they were.
        if(order.status == 0){
            statusLabel.setText(String.format("%s: %s",getString(R.string.status),
                    getString(R.string.status_waited_for_check_stock)));
            // ContextCompat.getColor is used from Android M on, and the older Resources.getColor
            // call below it.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                statusLabel.setTextColor(ContextCompat.getColor(this,
                        R.color.order_status_orange));
            }else{
                statusLabel.setTextColor(getResources().getColor(
                        R.color.order_status_orange));
            }
            statusIcon.setImageResource(R.drawable.icon_status_waited_for_check_stock);
        }else if(order.status == 1){
            statusLabel.setText(String.format("%s: %s",getString(R.string.status),
                    getString(R.string.status_unpaid)));
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                statusLabel.setTextColor(ContextCompat.getColor(this,
                        R.color.order_status_orange));
            }else{
                statusLabel.setTextColor(getResources().getColor(
                        R.color.order_status_orange));
            }
            statusIcon.setImageResource(R.drawable.icon_status_unpaid);
        }else if(order.status == 3){
            statusLabel.setText(String.format("%s: %s",getString(R.string.status),
                    getString(R.string.status_payment_reviewing)));
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                statusLabel.setTextColor(ContextCompat.getColor(this,
                        R.color.order_status_orange));
            }else{
                statusLabel.setTextColor(getResources().getColor(
                        R.color.order_status_orange));
            }
            statusIcon.setImageResource(R.drawable.icon_status_review_payment);
        }else if(order.status == 7){
            statusLabel.setText(String.format("%s: %s",getString(R.string.status),
                    getString(R.string.status_deleted)));
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                statusLabel.setTextColor(ContextCompat.getColor(this,
                        R.color.order_status_cancelled));
            }else{
                statusLabel.setTextColor(getResources().getColor(
                        R.color.order_status_cancelled));
            }
            statusIcon.setImageResource(R.drawable.icon_status_deleted);
        }else if(order.status == 8){
            statusLabel.setText(String.format("%s: %s",getString(R.string.status),
                    getString(R.string.status_expired)));
            // Expired is the one status drawn in plain black rather than a colour resource.
            statusLabel.setTextColor(Color.BLACK);
            statusIcon.setImageResource(R.drawable.icon_status_expired);
        }else if(order.status == 6){
            statusLabel.setText(String.format("%s: %s",getString(R.string.status),
                    getString(R.string.status_cancelled)));
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                statusLabel.setTextColor(ContextCompat.getColor(this,
                        R.color.order_status_cancelled));
            }else{
                statusLabel.setTextColor(getResources().getColor(
                        R.color.order_status_cancelled));
            }
            statusIcon.setImageResource(R.drawable.icon_status_cancelled);
        }else if(order.status == 4){
            statusLabel.setText(String.format("%s: %s",getString(R.string.status),
                    getString(R.string.status_prepare_shipping)));
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                statusLabel.setTextColor(ContextCompat.getColor(this,
                        R.color.order_status_prepare_shipping));
            }else{
                statusLabel.setTextColor(getResources().getColor(
                        R.color.order_status_prepare_shipping));
            }
            statusIcon.setImageResource(R.drawable.icon_status_prepare_shipping);
        }else if(order.status == 2){
            statusLabel.setText(String.format("%s: %s",getString(R.string.status),
                    getString(R.string.status_payment_rejected)));
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                statusLabel.setTextColor(ContextCompat.getColor(this,
                        R.color.order_status_cancelled));
            }else{
                statusLabel.setTextColor(getResources().getColor(
                        R.color.order_status_cancelled));
            }
            statusIcon.setImageResource(R.drawable.icon_status_payment_reject);
        }else if(order.status == 5){
            statusLabel.setText(String.format("%s: %s",getString(R.string.status),
                    getString(R.string.status_shipped)));
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                statusLabel.setTextColor(ContextCompat.getColor(this,
                        R.color.order_status_shipped));
            }else{
                statusLabel.setTextColor(getResources().getColor(
                        R.color.order_status_shipped));
            }
            statusIcon.setImageResource(R.drawable.icon_status_shipped);
        }else if(order.status == 99){
            statusLabel.setText(String.format("%s: %s",getString(R.string.status),
                    getString(R.string.status_ordered)));
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                statusLabel.setTextColor(ContextCompat.getColor(this,
                        R.color.order_status_ordered));
            }else{
                statusLabel.setTextColor(getResources().getColor(
                        R.color.order_status_ordered));
            }
            statusIcon.setImageResource(R.drawable.icon_status_ordered);
        }else if(order.status == 9){
            statusLabel.setText(String.format("%s: %s",getString(R.string.status),
                    getString(R.string.status_processing_payment)));
            statusIcon.setImageResource(R.drawable.icon_processing_payment);
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                statusLabel.setTextColor(ContextCompat.getColor(this,
                        R.color.order_status_prepare_shipping));
            }else{
                statusLabel.setTextColor(getResources().getColor(
                        R.color.order_status_prepare_shipping));
            }
        }
    }



    /**
     * Runs the payment submission. The outcome is passed from the background thread to showResult
     * through the inherited isLoading, isInitialized and user fields: isLoading means an I/O
     * failure, isInitialized means an error is held in user, and neither flag means success.
     */
    private class PaymentSubmitTask extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            // Turns the loading state on before the background work starts. onCancelled and
            // showResult turn it off again.
            setLoading(true);
            super.onPreExecute();
        }

        /**
         * Runs on the background thread, so it only builds and sends the request and records the
         * outcome, and leaves all UI work to showResult.
         */
        protected Void submitPayment(Void... param){
            // With no logged-in member there is no session token, so the task stops before any
            // request and stores an error with MyApplication's member error code. showResult
            // compares that code against app.memberErrorCode.
            if(ModuleResolver.currentMember == null){
                isInitialized = true;
                user = new ApiError(OrderPaymentActivity.this,MyApplication.getInstance().memberErrorCode,"Session timeout! Please re-login again");
                return null;
            }
            String postUrl = String.format("%s/confirmPayment",MyApplication.getInstance().apiHostnameShopping);
            MultipartRequest multipartRequest;
            try{
                multipartRequest = new MultipartRequest(postUrl,"UTF-8",MyApplication.getInstance().apiKey,ModuleResolver.currentMember.sessionToken);
                multipartRequest.addHeaderField("User-Agent","Garronia");
                // Shops on a version below 6 take numeric order and bank ids; later versions take
                // uuids.
                if(app.shopInfo.version < 6){
                    multipartRequest.addFormField("order_id",String.valueOf(order.orderId));
                    multipartRequest.addFormField("shopping_bank_id",String.valueOf(bankAccount.bankId));
                }else{
                    multipartRequest.addFormField("order_id",order.uuid);
                    multipartRequest.addFormField("shopping_bank_id",bankAccount.uuid);
                }
                multipartRequest.addFormField("payment_date",paymentDateString);
                multipartRequest.addFormField("payment_time",paymentTimeString);
                multipartRequest.addFormField("transferring_money",transferringMoney);
                // The bitmap is written as a quality-100 JPEG to sample.jpg in the app files
                // directory, replacing the file from any earlier submit, and then attached as the
                // attach_file part.
                if(hasAttachedImage && attachedBitmap!=null){
                    File baseDir = getFilesDir();
                    final File sampleAttachment = new File(baseDir,"sample.jpg");
                    FileOutputStream fileOutputStream = new FileOutputStream(sampleAttachment);
                    attachedBitmap.compress(Bitmap.CompressFormat.JPEG,100,fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    multipartRequest.addFilePart("attach_file",sampleAttachment);
                }
                // Sends the form and blocks until the response body comes back as a string.
                String resultAPI = multipartRequest.finish();
                try{
                    JSONObject jsonObject = new JSONObject(resultAPI);
                    // optInt gives 0 when "status" is missing or not a number, so a response
                    // without a status is treated as an error too.
                    if(jsonObject.optInt("status")==0){
                        //an error has occurred
                        isInitialized = true;
                        user = new ApiError(OrderPaymentActivity.this,jsonObject);
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                    isInitialized = true;
                    user = new ApiError(getString(R.string.json_parse_error));
                }
            }catch(IOException e){
                e.printStackTrace();
                // A network or file failure is flagged through isLoading, which showResult turns
                // into the "service unavailable" message.
                isLoading = true;
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return submitPayment(params);
        }

        /**
         * Runs on the UI thread after the task ends. The error branches are checked first, and
         * success needs both flags to be false.
         */
        protected void showResult(Void param){
            setLoading(false);
            if(isLoading){
                showInfo(getString(R.string.error_service_unavailable));
            }else if(!isInitialized){
                // On success the dialog's button returns RESULT_OK to the caller and closes this
                // screen.
                showAlertDialog(getString(R.string.order_payment_confirmed),getString(R.string.order_payment_confirmed_desc),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
            }else{
                // The session-error code sends the user home and the member-error code opens the
                // member prompt; any other error is shown as a plain message.
                if(user.code.equals(app.goHomeErrorCode)){
                    showMessageAndGoHome(user.message);
                }else if(user.code.equals(app.memberErrorCode)) {
                    showMemberPrompt(user.message);
                }else{
                    showInfo(user.message);
                }
            }
            // Resets the shared flags so that the next submission starts clean.
            isLoading = false;
            isInitialized = false;
            user = null;
            super.onPostExecute(param);
        }

        @Override
        protected void onCancelled() {
            setLoading(false);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showResult(aVoid);
        }
    }

    /**
     * The picker opens straight away when the camera is already allowed. Otherwise it opens after
     * the permission reply for request 9002.
     */
    private void checkCameraPermission(){
        if(ActivityCompat.checkSelfPermission(this,Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){
            String[] permissions = { Manifest.permission.CAMERA };
            ActivityCompat.requestPermissions(this,permissions,9002);
        }else{
            launchImagePicker();
        }
    }

    /**
     * Builds a chooser with the gallery pick as its main choice. When the camera is allowed, it
     * also adds one explicit capture intent for each camera app, each told to write to
     * attachmentPath. The result comes back as request 2000.
     */
    private void launchImagePicker(){
        List<Intent> inputIntentList = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        String cameraTitle = "";
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED){
            // Appended to the chooser title, giving "Pick image or Take a photo".
            cameraTitle = " or Take a photo";
            Intent capturePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List<ResolveInfo> listCam = packageManager.queryIntentActivities(capturePhotoIntent,0);
            for(ResolveInfo res: listCam){
                String packageName = res.activityInfo.packageName;
                Intent takePhotoIntent = new Intent(capturePhotoIntent);
                takePhotoIntent.setComponent(new ComponentName(res.activityInfo.packageName,res.activityInfo.name));
                takePhotoIntent.setPackage(packageName);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file:///"+attachmentPath));
                inputIntentList.add(takePhotoIntent);
            }
        }
        Intent pickAttachment = new Intent();
        pickAttachment.setType("image/*");
        pickAttachment.setAction(Intent.ACTION_PICK);
        Intent chooserIntent = Intent.createChooser(pickAttachment,"Pick image"+cameraTitle);
        // The capture intents appear next to the gallery targets as extra choices in the chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,inputIntentList.toArray(new Parcelable[inputIntentList.size()]));
        startActivityForResult(chooserIntent,2000);
    }


    public void attachImageAction(View view){
        checkCameraPermission();
    }

    /**
     * Checks the fields in order (amount entered, bank chosen, date chosen) and stops at the first
     * one missing, with a message.
     */
    public void confirmPaymentAction(View view){
        if(TextUtils.isEmpty(amountInput.getText().toString())){
            showMessage("Invalid Form!","Please enter your transferring money");
            return ;
        }else{
            transferringMoney = amountInput.getText().toString();
        }
        if(bankAccount == null){
            showMessage("Invalid Form!","You didn't select the bank account that you transfer to");
            return ;
        }
        if(paymentDate == null){
            showMessage("Invalid Form!","Please specify the payment date and time");
            return ;
        }
        // A submission that is still running is cancelled with interruption before the new one
        // starts, so only one task reports its result.
        if((paymentSubmitTask!=null) && paymentSubmitTask.getStatus()!= AsyncTask.Status.FINISHED){
            paymentSubmitTask.cancel(true);
        }
        paymentSubmitTask = new PaymentSubmitTask();
        paymentSubmitTask.execute();
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        Typeface theme_font_bold = Typeface.createFromAsset(getAssets(),"NotoSansThai-Bold.ttf");
        Typeface theme_font = Typeface.createFromAsset(getAssets(),"NotoSansThai-Regular.ttf");
        // Groups thousands and always shows two decimals, so 5 shows as "5.00".
        amountFormat = new DecimalFormat("###,###,##0.00");
        amountInput = (EditText) findViewById(R.id.txtMoney);
        Button confirmPaymentButton = (Button) findViewById(R.id.btnConfirmPayment);
        confirmPaymentButton.setTypeface(theme_font_bold);
        statusIcon = (ImageView) findViewById(R.id.imgOrderStatus);
        statusLabel = (TextView) findViewById(R.id.lblOrderStatus);
        orderNumberLabel = (TextView) findViewById(R.id.lblOrderNumber);
        totalPriceLabel = (TextView) findViewById(R.id.lblOrderTotalPrice);
        statusLabel.setTypeface(theme_font);
        orderNumberLabel.setTypeface(theme_font_bold);
        totalPriceLabel.setTypeface(theme_font_bold);
        selectBankButton = (Button) findViewById(R.id.btnSelectBank);
        bankAccountLayout = findViewById(R.id.layoutBankAccount);
        bankImage = (NetworkImageView) findViewById(R.id.imgBankImage);
        bankBranchLabel = (TextView) findViewById(R.id.lblBankBranch);
        bankAccountNoLabel = (TextView) findViewById(R.id.lblBankAccNo);
        bankAccountNameLabel = (TextView) findViewById(R.id.lblBankAccName);
        paymentDateTimeButton = (Button) findViewById(R.id.btnPaymentDateTime);
        paymentDateTimeLayout = findViewById(R.id.layoutPaymentDateTime);
        paymentDateLabel = (TextView) findViewById(R.id.lblPaymentDate);
        paymentTimeLabel = (TextView) findViewById(R.id.lblPaymentTime);
        unattachedLayout = findViewById(R.id.layoutUnattach);
        attachedLayout = findViewById(R.id.layoutAttached);
        attachedImage = (ImageView) findViewById(R.id.imgAttached);
        TextView paymentLabelInfo = (TextView) findViewById(R.id.lblLabelPaymentInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1000 is the bank list. It returns the chosen account under "bank".
        if(requestCode == 1000){
            if(resultCode==RESULT_OK){
                //Received banks
                bankAccount = data.getExtras().getParcelable("bank");
                updateViews();
            }
        }else if(requestCode == 2000){
            if(resultCode==RESULT_OK) {
                Uri pickedImage;
                if(data==null || data.getData()==null){
                    pickedImage = Uri.parse("file:///" + attachmentPath);
                }else{
                    pickedImage = data.getData();
                }
                if(pickedImage==null){
                    return ;
                }
                try{
                    attachedBitmap = loadScaledBitmap(pickedImage);
                    hasAttachedImage = true;
                    attachedImage.setImageBitmap(attachedBitmap);
                    updateViews();
                }catch(FileNotFoundException e){
                    e.printStackTrace();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_payment);
        tag = OrderPaymentActivity.class.getSimpleName();
        // When the base class has redirected to the splash screen, no views are bound and no order
        // is read.
        if(redirectedToSplash) return ;
        // The order must come in the extras under "order"; the status and total sections are drawn
        // from it.
        order = getIntent().getExtras().getParcelable("order");
        setupToolbar();
        setToolbarTitle(getString(R.string.confirm_payment_title));
        updateViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running submission is cancelled so that its result is not delivered to a destroyed
        // screen.
        if((paymentSubmitTask!=null) && paymentSubmitTask.getStatus()!= AsyncTask.Status.FINISHED){
            paymentSubmitTask.cancel(true);
        }
        if(tempPhotoFile!=null && tempPhotoFile.exists()){
            tempPhotoFile.delete();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The picker opens whether or not the permission was granted. It adds camera choices only
        // when the permission is held, so a refusal still leaves the gallery choice.
        if(requestCode == 9002){
            //We display actual dialog
            launchImagePicker();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Rebuilds paymentDate from the saved strings. When no date was saved, the text "null
        // null" fails to parse, both strings become empty and paymentDate stays null, so the date
        // button shows again.
        bankAccount = savedState.getParcelable("bank_selected");
        paymentDateString = savedState.getString("date_selected_string");
        paymentTimeString = savedState.getString("time_selected");
        // same layout as the date string built in selectDateTimeAction
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        try{
            paymentDate = sdf.parse(paymentDateString+" "+paymentTimeString);
        }catch(ParseException ex){
            paymentDateString = "";
            paymentTimeString = "";
            ex.printStackTrace();
        }
        updateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAnalyticsScreen("Order payment");
    }

    /**
     * Only the bank and the date/time strings are saved. paymentDate is rebuilt from the strings
     * on restore, and the attachment is not kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("bank_selected",bankAccount);
        outState.putString("date_selected_string",paymentDateString);
        outState.putString("time_selected",paymentTimeString);
    }

    /**
     * "selectable" puts the bank list in picking mode; the choice comes back in onActivityResult
     * under request 1000.
     */
    public void selectBankAction(View view){
        Intent intent = new Intent(OrderPaymentActivity.this,BankListActivity.class);
        intent.putExtra("selectable",true);
        startActivityForResult(intent,1000);
    }

    /**
     * The dialog is built once and reused, so the pickers keep the last values chosen.
     */
    public void selectDateTimeAction(View view){
        if(dateTimeDialog==null) {
            dateTimeDialog = new Dialog(this);
            dateTimeDialog.setContentView(R.layout.datetime_dialog);
            dateTimeDialog.setTitle("Payment date and time");
            Button okButton = (Button) dateTimeDialog.findViewById(R.id.btnOK);
            Button cancelButton = (Button) dateTimeDialog.findViewById(R.id.btnCancel);
            Typeface themeFont = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            okButton.setTypeface(themeFont);
            cancelButton.setTypeface(themeFont);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePicker datePicker = (DatePicker) dateTimeDialog.findViewById(R.id.datePicker);
                    TimePicker timePicker = (TimePicker) dateTimeDialog.findViewById(R.id.timePicker);
                    // Only the year, month and day are set, so the time-of-day fields keep the
                    // current time. The chosen time is kept separately in paymentTimeString.
                    Calendar date = Calendar.getInstance();
                    date.set(Calendar.YEAR, datePicker.getYear());
                    date.set(Calendar.MONTH, datePicker.getMonth());
                    date.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                    paymentDate = date.getTime();
                    // DatePicker months start at zero, so one is added. Month index 0 is written
                    // as "01", and day 5 as "05".
                    paymentDateString = String.format(Locale.getDefault(), "%d-%02d-%02d", datePicker.getYear(),
                            (datePicker.getMonth() + 1), datePicker.getDayOfMonth());
                    // getHour and getMinute are used from Android M on, and the older
                    // getCurrentHour and getCurrentMinute below it. For example, 9:05 becomes
                    // "09:05".
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        paymentTimeString = String.format(Locale.getDefault(), "%02d:%02d", timePicker.getHour(), timePicker.getMinute());
                    } else {
                        paymentTimeString = String.format(Locale.getDefault(), "%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                    }
                    dateTimeDialog.dismiss();
                    updateViews();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only hides the dialog, so any earlier chosen date and time stay.
                    dateTimeDialog.dismiss();
                }
            });
        }
        dateTimeDialog.show();
    }
}
