/*
 * Shows the live queue for one branch and queue type, and lets a signed-in member take or cancel a
 * ticket. The constructor creates a Socket.IO client and its listeners; onCreate reads the branch
 * and queue type, builds the views in setupToolbar and registers the listeners; onResume adds auth
 * headers to every transport and connects; onPause and onDestroy disconnect. Server events are
 * parsed on the socket thread and applied to the views through runOnUiThread, and each switches
 * between the "get queue" and "cancel queue" panels. The member's ticket lives in the application
 * singleton as a ConnectionListener, which the click handlers set or clear and every socket
 * listener reads to decide which panel to show.
 */
package com.garronia.module.letzq;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.Branch;
import com.garronia.model.ConnectionListener;
import com.garronia.model.QueueType;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LetzQDetailActivity extends AbstractActivity {
  //SOCKET
  private Socket socket;

  //FONT
  private Typeface boldTypeface;
  private Typeface regularTypeface;

  //View
  private View getButtonView, confirmTitleView, cancelButtonView, cancelTitleView, cancelQueueView, getQueueView;
  /**
   * The call_queue handler parses the displayed text of waitingQueueText and currentQueueText back
   * into integers, so every value this class writes into those two labels is a plain number.
   */
  private TextView getButtonLabel, cancelButtonLabel, confirmTitleLabel, cancelTitleLabel, branchNameLabel, waitingQueueLabel, waitingQueueText, currentQueueLabel, currentQueueText, yourQueueLabel, yourQueueText, currentQueueForCancelLabel, currentQueueForCancelText;
  private NetworkImageView branchLogoView;

  //VARIABLE
  private Branch branch;
  /**
   * Its prefix is put in front of every displayed queue number; with prefix "A" and number 7 the
   * label reads "A7".
   */
  private QueueType queueType;

  /**
   * Created lazily on the UI thread in scheduleReconnect, so the runnables it posts run on the
   * main looper; it stays null until the first reconnect is scheduled.
   */
  private Handler reconnectHandler;
  /**
   * Set before the socket is closed in onPause or onDestroy, so the disconnect listener does not
   * schedule another reconnect. It is set back to false in onResume.
   */
  private boolean closing = false;
  /**
   * Read from the extras, defaulting to true, and only handed back to the dashboard in
   * onBackPressed.
   */
  private boolean onlyOneBranch = false;

  //REPEATER RUNNABLE
  Runnable reconnectRunnable = new Runnable() {
    public void run() {
      Log.i("TAG_DEBUG", "RECONNECT SOCKET");
      // Runs one second after a connect error, a timeout or an unplanned disconnect; the connected
      // check makes a late run do nothing when the socket is already back up.
      if (socket != null && !socket.connected()) {
        socket.connect();
      }
    }
  };

  //LAYOUT VARIABLE
  private String masterLayoutName
          , masterLayoutCode
          , masterLayoutParam
          , layoutCode;

  //SOCKET LISTENER
  private Emitter.Listener connectListener, reconnectingListener, errorListener, connectErrorListener, connectTimeoutListener
          , disconnectListener, authenticationFailedListener, userMobileInitialListener, printQueueListener, finishQueueListener, callQueueListener, serviceErrorListener;

  // state: 0 = disconnected, 1 = connected, 2 = reconnecting
  private void updateConnectionState(final int state){
    // Socket.IO listeners are called on the client's own event thread, so the state change is
    // posted to the UI thread before it can touch any view.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(state == 1){

        } else if(state == 0){

        } else{

        }
      }
    });
  }

  private void scheduleReconnect(){
    runOnUiThread(new Runnable() {
      public void run() {
        // Built on the UI thread the first time it is needed, so it binds to the main looper.
        if (reconnectHandler == null) {
          reconnectHandler = new Handler();
        }

        // Each call posts another copy of the same runnable; onPause and onDestroy drop every
        // pending copy with one removeCallbacks.
        reconnectHandler.postDelayed(reconnectRunnable, 1000);
      }
    });
  }

  public LetzQDetailActivity() {
    // IO.socket only parses the host into a URI and does not connect yet; a malformed host becomes
    // a RuntimeException, so the activity cannot be created with a null socket.
    try {
      //INITIALIZE SOCKET
      socket = IO.socket(MyApplication.getInstance().letzqSocketHostname);
    } catch (URISyntaxException e) {
      e.printStackTrace();

      throw new RuntimeException(e);
    }

    //INITIALIZE SOCKET EVENT LISTENER
    connectListener = new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        Log.i("TAG_DEBUG", "ON EVENT CONNECTED");

        updateConnectionState(1);
      }
    };

    reconnectingListener = new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        Log.i("TAG_DEBUG", "ON EVENT RECONNECTING");

        updateConnectionState(2);
      }
    };

    errorListener = new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        Log.i("TAG_DEBUG", "ERROR OCCURED");

        // A generic error only clears the loading indicator; retrying is left to the
        // connect-error, timeout and disconnect listeners.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            setLoading(false);
          }
        });
      }
    };

    connectErrorListener = new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        Log.i("TAG_DEBUG", "CONNECT ERROR OCCURED");

        updateConnectionState(0);

        // Retries one second later whatever the closing flag holds.
        scheduleReconnect();
      }
    };

    connectTimeoutListener = new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        Log.i("TAG_DEBUG", "CONNECT TIMEOUT");

        updateConnectionState(0);

        scheduleReconnect();
      }
    };

    disconnectListener = new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        Log.i("TAG_DEBUG", "DISCONNECTED");

        updateConnectionState(0);

        if (!closing) {
          scheduleReconnect();
        }
      }
    };

    authenticationFailedListener = new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The dialog's only button finishes the activity, so an auth failure always ends this
            // screen once it is acknowledged.
            AlertDialog alert = new AlertDialog.Builder(LetzQDetailActivity.this)
                    .setTitle("Authentication failed! Please come back again later")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                      }
                    })
                    .create();
            alert.show();

            // A dialog's message and button views exist only after show(), which is why these
            // lookups follow it and are null-checked.
            TextView messageText = (TextView) alert.findViewById(android.R.id.message);
            if (messageText != null) {
              Typeface font = Typeface.createFromAsset(getAssets(), "THSarabunNew.ttf");
              messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
              messageText.setTypeface(font);
            }

            Button button = (Button) alert.findViewById(android.R.id.button1);
            if (button != null) {
              Typeface font = Typeface.createFromAsset(getAssets(), "THSarabunNew.ttf");
              button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
              button.setTypeface(font);
            }
          }
        });
      }
    };

    userMobileInitialListener = new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        Log.i("TAG_DEBUG_INITIAL", "CALLED");
        // The loading indicator is cleared before the payload is examined, so it goes away even
        // for a null or unparsable snapshot.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            setLoading(false);
          }
        });

        // A null snapshot means no queue data: the stored ticket is cleared and the get-queue
        // panel is shown with both counts at zero.
        if(args[0] == null){
          Log.i("TAG_DEBUG_INITIAL", "ARG is NULL");

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              MyApplication.getInstance().setConnectionListener(null);

              getQueueView.setVisibility(View.VISIBLE);
              cancelQueueView.setVisibility(View.GONE);
              waitingQueueText.setText("0");
              currentQueueText.setText("0");
            }
          });
        } else{
          Log.i("TAG_DEBUG_INITIAL", "INITIAL: " + args[0].toString());

          try {
            // Parsed on the socket thread; a JSONException is only logged, which leaves every view
            // as it was.
            final JSONObject json = new JSONObject(args[0].toString());

            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Log.i("TAG_DEBUG_INITIAL", "RUN");

                if (MyApplication.getInstance().getConnectionListener() != null) {
                  Log.i("TAG_DEBUG_INITIAL", "ACTIVE QUEUE NOT NULL WITH NEW CURRENT: " + json.optInt("current", 0) + " : " + MyApplication.getInstance().getConnectionListener().yourQueueNumber);

                  // The ticket counts as used up once cancelled plus finished passes the member's
                  // number; with 3 cancelled, 5 finished and ticket 7, 8 > 7 clears the ticket and
                  // shows the get panel, while ticket 9 keeps the cancel panel.
                  if (json.optInt("cancelled", 0) + json.optInt("finished", 0) > MyApplication.getInstance().getConnectionListener().yourQueueNumber) {
                    getQueueView.setVisibility(View.VISIBLE);
                    cancelQueueView.setVisibility(View.GONE);

                    MyApplication.getInstance().setConnectionListener(null);
                  } else{
                    getQueueView.setVisibility(View.GONE);
                    cancelQueueView.setVisibility(View.VISIBLE);
                    yourQueueText.setText(queueType.prefix + MyApplication.getInstance().getConnectionListener().yourQueueNumber);
                    // People ahead are ticket minus current; ticket 15 with current 11 shows 4.
                    cancelTitleLabel.setText(getString(R.string.waiting_queue) + " " + String.valueOf(MyApplication.getInstance().getConnectionListener().yourQueueNumber - json.optInt("current", 0)) + " " + getString(R.string.unit_queue));
                  }
                } else {
                  getQueueView.setVisibility(View.VISIBLE);
                  cancelQueueView.setVisibility(View.GONE);
                }

                // Waiting is maximum minus current, each defaulting to 0; maximum 20 and current
                // 12 shows 8.
                waitingQueueText.setText(String.valueOf(json.optInt("maximum", 0) - json.optInt("current", 0)));
                currentQueueText.setText(json.optString("current", "0"));
                currentQueueForCancelText.setText(queueType.prefix + json.optString("current", "0"));
              }
            });
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    };

    printQueueListener = new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        if(args[0] == null){
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              waitingQueueText.setText("0");
              currentQueueText.setText("0");
            }
          });
        } else{
          try {
            final JSONObject json = new JSONObject(args[0].toString());

            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Unlike the initial snapshot, a print event picks the panel only by whether a
                // ticket is stored, without comparing numbers.
                if (MyApplication.getInstance().getConnectionListener() != null) {
                  getQueueView.setVisibility(View.GONE);
                  cancelQueueView.setVisibility(View.VISIBLE);
                  yourQueueText.setText(queueType.prefix + MyApplication.getInstance().getConnectionListener().yourQueueNumber);
                  cancelTitleLabel.setText(getString(R.string.waiting_queue) + " " + String.valueOf(MyApplication.getInstance().getConnectionListener().yourQueueNumber - json.optInt("current", 0)) + " " + getString(R.string.unit_queue));
                } else {
                  getQueueView.setVisibility(View.VISIBLE);
                  cancelQueueView.setVisibility(View.GONE);
                }

                waitingQueueText.setText(String.valueOf(json.optInt("maximum", 0) - json.optInt("current", 0)));
                currentQueueText.setText(json.optString("current", "0"));
                currentQueueForCancelText.setText(queueType.prefix + json.optString("current", "0"));
              }
            });
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    };

    finishQueueListener = new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        // Finish events are ignored unless this device holds a ticket.
        if (MyApplication.getInstance().getConnectionListener() != null) {
          //SAME QUEUE ID AND TRANSACTION ID --> RESET; OTHERWISE --> NOTHING
          if (args[0] != null) {
            try {
              JSONObject summaryJSON = null;
              String summaryId = "";
              String transactionId = "";

              JSONObject json = new JSONObject(args[0].toString());
              if (json.has("summary")) {
                summaryJSON = json.optJSONObject("summary");
                // An _id may arrive as a plain string or as an object carrying "$id"; any other
                // shape leaves the id at its empty starting value.
                if (summaryJSON.has("_id")) {
                  if (summaryJSON.opt("_id") instanceof String) {
                    summaryId = summaryJSON.optString("_id");
                  } else if (summaryJSON.opt("_id") instanceof JSONObject) {
                    if (summaryJSON.optJSONObject("_id").has("$id")) {
                      summaryId = summaryJSON.optJSONObject("_id").optString("$id");
                    }
                  }
                }
              }

              if (json.has("transaction")) {
                JSONObject transactionJSON = json.optJSONObject("transaction");
                if (transactionJSON.has("_id")) {
                  if (transactionJSON.opt("_id") instanceof String) {
                    transactionId = transactionJSON.optString("_id");
                  } else if (transactionJSON.opt("_id") instanceof JSONObject) {
                    if (transactionJSON.optJSONObject("_id").has("$id")) {
                      transactionId = transactionJSON.optJSONObject("_id").optString("$id");
                    }
                  }
                }
              }

              Log.i("TAG_DEBUG_QUEUE", "SUMMARY ID: " + summaryId + ", ACTIVE QUEUE ID: " + MyApplication.getInstance().getConnectionListener().queueId);
              Log.i("TAG_DEBUG_QUEUE", "TRANSACTION ID: " + transactionId + ", ACTIVE QUEUE ID: " + MyApplication.getInstance().getConnectionListener().transactionId);

              // The ticket is reset only when both the summary id matches the stored queueId and
              // the transaction id matches the stored transactionId.
              if (summaryId.equals(MyApplication.getInstance().getConnectionListener().queueId) && transactionId.equals(MyApplication.getInstance().getConnectionListener().transactionId)) {
                // Without a summary object there are no counts to show, so nothing changes even
                // when both ids match.
                if (summaryJSON == null) {
                } else {
                  final JSONObject summaryRef = summaryJSON;

                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      MyApplication.getInstance().setConnectionListener(null);

                      getQueueView.setVisibility(View.VISIBLE);
                      cancelQueueView.setVisibility(View.GONE);

                      waitingQueueText.setText(String.valueOf(summaryRef.optInt("maximum", 0) - summaryRef.optInt("current", 0)));
                      currentQueueText.setText(summaryRef.optString("current", "0"));
                    }
                  });
                }
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }
      }
    };

    callQueueListener = new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        if(args[0] == null){
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              waitingQueueText.setText("0");
              currentQueueText.setText("0");
            }
          });
        } else{
          Log.i("TAG_DEBUG_QUEUE", "ON CALL QUEUE: " + args[0].toString());

          try {
            final JSONObject json = new JSONObject(args[0].toString());

            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (MyApplication.getInstance().getConnectionListener() != null) {
                  getQueueView.setVisibility(View.GONE);
                  cancelQueueView.setVisibility(View.VISIBLE);
                  yourQueueText.setText(queueType.prefix + MyApplication.getInstance().getConnectionListener().yourQueueNumber);

                  GradientDrawable cancelShape;
                  // A gap of zero between the ticket and the called number means it is the
                  // member's turn: ticket 15 with number 15 shows the "now is your queue" text and
                  // disables cancelling.
                  if (MyApplication.getInstance().getConnectionListener().yourQueueNumber - json.optInt("number", 0) == 0) {
                    cancelTitleLabel.setText(R.string.now_is_your_queue);
                    cancelButtonView.setEnabled(false);

                    cancelShape = new GradientDrawable();
                    // Half of the declared layout height gives a pill shape; a height of 96 px
                    // gives a 48 px radius.
                    cancelShape.setCornerRadius(cancelButtonView.getLayoutParams().height / 2.0F);
                    cancelShape.setColor(Color.parseColor("#DDDDDD"));
                  } else {
                    cancelTitleLabel.setText(getString(R.string.waiting_queue) + " " + String.valueOf(MyApplication.getInstance().getConnectionListener().yourQueueNumber - json.optInt("number", 0)) + " " + getString(R.string.unit_queue));
                    cancelButtonView.setEnabled(true);

                    cancelShape = new GradientDrawable();
                    cancelShape.setCornerRadius(cancelButtonView.getLayoutParams().height / 2.0F);
                    cancelShape.setColor(Color.parseColor("#BF1F30"));
                  }
                  cancelButtonView.setBackground(cancelShape);
                } else {
                  getQueueView.setVisibility(View.VISIBLE);
                  cancelQueueView.setVisibility(View.GONE);
                }

                currentQueueForCancelText.setText(queueType.prefix + json.optString("number", "0"));
                // The fallbacks are parsed from the labels and are evaluated before optInt runs,
                // even when both keys are present; with maximum_queue 30 and number 18 the waiting
                // label shows 12.
                waitingQueueText.setText(String.valueOf(json.optInt("maximum_queue", Integer.parseInt(waitingQueueText.getText().toString())) - json.optInt("number", Integer.parseInt(currentQueueText.getText().toString()))));
                currentQueueText.setText(json.optString("number", currentQueueText.getText().toString()));
              }
            });
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    };

    serviceErrorListener = new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            setLoading(false);
          }
        });

        Log.i("TAG_DEBUG", "SERVICE ERROR RESPONSE FIRED");

        // The payload is cast straight to JSONObject, and ApiError builds its message from it.
        final ApiError apiError = new ApiError(LetzQDetailActivity.this, (JSONObject) args[0]);

        Log.i("TAG_DEBUG", "SERVICE ERROR RESPONSE DETAIL:" + args[0].toString());

        // Only a non-empty message is shown; the loading indicator has already been cleared above
        // either way.
        if (!apiError.message.equals("")) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              showInfo(apiError.message);
            }
          });
        }
      }
    };
  }

  @Override
  protected void setupToolbar() {
    // Must run after onCreate has assigned branch and queueType, because the branch name, logo and
    // later the queue prefix are read from them.
    super.setupToolbar();

    //INITIALIZE FONT
    boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
    regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");

    //SETUP VIEW
    cancelQueueView = (View) findViewById(R.id.viewCancelQueue);
    getQueueView = (View) findViewById(R.id.viewGetQueue);

    getButtonView = (View) findViewById(R.id.viewGetButton);
    confirmTitleView = (View) findViewById(R.id.viewConfirmTitle);
    cancelButtonView = (View) findViewById(R.id.viewCancelButton);
    cancelTitleView = (View) findViewById(R.id.viewCancelTitle);

    getButtonLabel = (TextView) findViewById(R.id.lblOnGetButton);
    cancelButtonLabel = (TextView) findViewById(R.id.lblOnCancelButton);
    confirmTitleLabel = (TextView) findViewById(R.id.lblConfirmTitle);
    cancelTitleLabel = (TextView) findViewById(R.id.lblCancelTitle);
    branchNameLabel = (TextView) findViewById(R.id.lblBranchName);

    branchLogoView = (NetworkImageView) findViewById(R.id.imgBranchLogo);

    waitingQueueLabel = (TextView) findViewById(R.id.lblLabelWaitingQueue);
    waitingQueueText = (TextView) findViewById(R.id.lblWaitingQueue);
    currentQueueLabel = (TextView) findViewById(R.id.lblLabelCurrentQueue);
    currentQueueText = (TextView) findViewById(R.id.lblCurrentQueue);
    yourQueueLabel = (TextView) findViewById(R.id.lblLabelYourQueue);
    yourQueueText = (TextView) findViewById(R.id.lblYourQueue);
    currentQueueForCancelLabel = (TextView) findViewById(R.id.lblLabelCurrentQueueForCancel);
    currentQueueForCancelText = (TextView) findViewById(R.id.lblCurrentQueueForCancel);

    //SETUP FONT
    branchNameLabel.setTypeface(boldTypeface);
    waitingQueueLabel.setTypeface(boldTypeface);currentQueueLabel.setTypeface(boldTypeface);yourQueueLabel.setTypeface(boldTypeface);currentQueueForCancelLabel.setTypeface(boldTypeface);
    waitingQueueText.setTypeface(boldTypeface);currentQueueText.setTypeface(boldTypeface);yourQueueText.setTypeface(boldTypeface);currentQueueForCancelText.setTypeface(boldTypeface);

    confirmTitleLabel.setTypeface(boldTypeface);
    cancelTitleLabel.setTypeface(boldTypeface);

    //SETUP BRANCH IMAGE
    branchNameLabel.setText(branch.name);
    // Shop colors are stored as bare hex digits, so "#" is prepended; "FF8800" becomes "#FF8800".
    branchNameLabel.setTextColor(Color.parseColor("#" + MyApplication.getInstance().shopInfo.letzqTitleColor));

    // The logo is loaded through the shared Volley image loader only when the branch has an image.
    if(branch.image != null){
      branchLogoView.setImageUrl(branch.image.url, MyApplication.getInstance().getImageLoader());
    }

    //SETUP BUTTON COLOR
    GradientDrawable getShape = new GradientDrawable();
    // Radius is half the declared height, which rounds both ends of the button.
    getShape.setCornerRadius(getButtonView.getLayoutParams().height / 2.0F);
    getShape.setColor(Color.parseColor("#3BB64B"));

    getButtonView.setBackground(getShape);

    GradientDrawable cancelShape = new GradientDrawable();
    cancelShape.setCornerRadius(cancelButtonView.getLayoutParams().height / 2.0F);
    cancelShape.setColor(Color.parseColor("#BF1F30"));

    cancelButtonView.setBackground(cancelShape);

    // getHeight is 0 before layout, so the shape is built in a global layout listener; it is never
    // removed and so rebuilds the background on every layout pass. The radii pairs run top-left,
    // top-right, bottom-right, bottom-left, which rounds only the top corners; a 60 px tall title
    // gets 30 px corners.
    confirmTitleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor("#" + MyApplication.getInstance().shopInfo.letzqThemeColor));
        shape.setCornerRadii(new float[] {
                confirmTitleView.getHeight() / 2.0F, confirmTitleView.getHeight() / 2.0F
                , confirmTitleView.getHeight() / 2.0F, confirmTitleView.getHeight() / 2.0F
                , 0, 0
                , 0, 0 });

        confirmTitleView.setBackground(shape);
      }
    });

    cancelTitleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor("#" + MyApplication.getInstance().shopInfo.letzqThemeColor));
        shape.setCornerRadii(new float[] {
                cancelTitleView.getHeight() / 2.0F, cancelTitleView.getHeight() / 2.0F
                , cancelTitleView.getHeight() / 2.0F, cancelTitleView.getHeight() / 2.0F
                , 0, 0
                , 0, 0 });

        cancelTitleView.setBackground(shape);
      }
    });

    confirmTitleLabel.setTextColor(Color.parseColor("#" + MyApplication.getInstance().shopInfo.letzqThemeTextColor));
    cancelTitleLabel.setTextColor(Color.parseColor("#" + MyApplication.getInstance().shopInfo.letzqThemeTextColor));

    getButtonLabel.setTypeface(boldTypeface);
    cancelButtonLabel.setTypeface(boldTypeface);

    // Both panels stay hidden until the first server event decides which one applies.
    cancelQueueView.setVisibility(View.GONE);
    getQueueView.setVisibility(View.GONE);

    cancelButtonView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A guest is sent to the member login screen instead of seeing the confirm dialog.
        if(ModuleResolver.currentMember == null) {
          Intent loginIntent = new Intent().setClassName(LetzQDetailActivity.this, ModuleResolver.findModuleClass("Member01Activity")); loginIntent.putExtra("layout_name", "Member");
          startActivity(loginIntent);
        } else{
          new AlertDialog.Builder(LetzQDetailActivity.this)
                  .setTitle(R.string.confirm_to_cancel_queue)
                  .setMessage(R.string.confirm_to_cancel_queue_desc)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                      // A socket event may clear the ticket while the dialog is open; in that case
                      // nothing is sent.
                      ConnectionListener activeQueue = MyApplication.getInstance().getConnectionListener();
                      if (activeQueue == null) {
                        return;
                      }
                      Branch.cancelQueue(LetzQDetailActivity.this, branch.uuid, queueType.queueTypeCode, queueType.branchQueueTypeCode, activeQueue.yourQueueNumber, tag, new Branch.CancelQueueCallback() {
                        @Override
                        public void onResult(JSONObject json, ApiError error) {
                          if(error != null){
                            showInfo(error.message);
                          } else{
                            // On success the stored ticket is cleared and the screen returns to
                            // the get panel, with the ticket shown as prefix plus "0".
                            MyApplication.getInstance().setConnectionListener(null);

                            cancelQueueView.setVisibility(View.GONE);
                            getQueueView.setVisibility(View.VISIBLE);

                            // optInt without a default gives 0 for a missing key, so a reply
                            // missing both counts shows 0 waiting.
                            waitingQueueText.setText(String.valueOf(json.optInt("maximum") - json.optInt("current")));
                            currentQueueText.setText(json.optString("current", "0"));

                            cancelTitleLabel.setText("-");
                            yourQueueText.setText(queueType.prefix + "0");

                            currentQueueForCancelText.setText(queueType.prefix + json.optString("current", "0"));
                          }
                        }
                      });
                    }
                  }).setNegativeButton(R.string.cancel, null)
                  .show();
        }
      }
    });

    getButtonView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(ModuleResolver.currentMember == null) {
          Intent loginIntent = new Intent().setClassName(LetzQDetailActivity.this, ModuleResolver.findModuleClass("Member01Activity")); loginIntent.putExtra("layout_name", "Member");
          startActivity(loginIntent);
        } else {
          new AlertDialog.Builder(LetzQDetailActivity.this)
                  .setTitle(R.string.confirm_to_get_queue)
                  .setMessage(R.string.confirm_to_get_queue_desc)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                      Branch.fetchQueue(LetzQDetailActivity.this, branch.uuid, queueType.queueTypeCode, queueType.branchQueueTypeCode, tag, new Branch.QueueCallback() {
                        @Override
                        public void onResult(ConnectionListener connectionListener, ApiError error) {
                          // On success the returned ticket is stored in the application singleton,
                          // where every socket listener, the cancel dialog and onBackPressed read
                          // it.
                          if(error != null){
                            showInfo(error.message);
                          } else{
                            //SET CONNECTION LISTENER
                            MyApplication.getInstance().setConnectionListener(connectionListener);

                            //SET BEFORE CANCEL
                            waitingQueueText.setText(String.valueOf(connectionListener.maxQueue - connectionListener.currentQueueNumber));
                            currentQueueText.setText(String.valueOf(connectionListener.currentQueueNumber));

                            //SET AFTER CANCEL
                            cancelQueueView.setVisibility(View.VISIBLE);
                            getQueueView.setVisibility(View.GONE);

                            yourQueueText.setText(queueType.prefix + String.valueOf(connectionListener.yourQueueNumber));

                            currentQueueForCancelText.setText(queueType.prefix + String.valueOf(connectionListener.currentQueueNumber));

                            GradientDrawable cancelShape;
                            // Zero or less counts as the member's turn; ticket 10 with current 12
                            // still shows the "now" text and disables cancelling, while ticket 14
                            // shows 2 waiting.
                            if (connectionListener.yourQueueNumber - connectionListener.currentQueueNumber <= 0) {
                              cancelTitleLabel.setText(R.string.now_is_your_queue);
                              cancelButtonView.setEnabled(false);

                              cancelShape = new GradientDrawable();
                              cancelShape.setCornerRadius(cancelButtonView.getLayoutParams().height / 2.0F);
                              cancelShape.setColor(Color.parseColor("#DDDDDD"));
                            } else {
                              cancelTitleLabel.setText(getString(R.string.waiting_queue) + " " + String.valueOf(connectionListener.yourQueueNumber - connectionListener.currentQueueNumber) + " " + getString(R.string.unit_queue));
                              cancelButtonView.setEnabled(true);

                              cancelShape = new GradientDrawable();
                              cancelShape.setCornerRadius(cancelButtonView.getLayoutParams().height / 2.0F);
                              cancelShape.setColor(Color.parseColor("#BF1F30"));
                            }

                            cancelButtonView.setBackground(cancelShape);
                          }
                        }
                      });
                    }
                  }).setNegativeButton(R.string.cancel, null)
                  .show();
        }
      }
    });
  }

  @Override
  public void onBackPressed() {
    // Only without a ticket does Back reopen the dashboard with the same layout extras; the
    // dashboard code read from "dashboard_layout_code" is sent back as "layout_code".
    // super.onBackPressed runs in both cases.
    if (MyApplication.getInstance().getConnectionListener() == null) {
      Intent dashboardIntent = new Intent(this, LetzQDashboard01Activity.class);
      dashboardIntent.putExtra("master_layout_name", masterLayoutName);
      dashboardIntent.putExtra("master_layout_code", masterLayoutCode);
      dashboardIntent.putExtra("master_layout_param", masterLayoutParam);
      dashboardIntent.putExtra("layout_code", layoutCode);
      dashboardIntent.putExtra("branch", branch);
      dashboardIntent.putExtra("only_one_branch", onlyOneBranch);

      startActivity(dashboardIntent);
    }

    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_letzq_detail);

    Bundle extra = getIntent().getExtras();
    // The extras must carry both "branch" and "queue_type", because setupToolbar and
    // setToolbarTitle read them right after.
    branch = extra.getParcelable("branch");
    queueType = extra.getParcelable("queue_type");

    masterLayoutName = extra.getString("master_layout_name");
    masterLayoutCode = extra.getString("master_layout_code");
    masterLayoutParam = extra.getString("master_layout_param");
    layoutCode = extra.getString("dashboard_layout_code");
    onlyOneBranch = extra.getBoolean("only_one_branch", true);

    //SETUP TOOLBAR
    setupToolbar();
    // The listeners are registered once, here; the socket only connects in onResume.
    setToolbarTitle(queueType.name);

    //SET LISTENER
    socket
          .on("error", errorListener)
          .on("connect", connectListener)
          .on("connect_error", connectErrorListener)
          .on("connect_timeout", connectTimeoutListener)
          .on("disconnect", disconnectListener)
          .on("reconnecting", reconnectingListener)
          .on("authentication_failed", authenticationFailedListener)
          .on("error_service", serviceErrorListener)
          .on("user_mobile_initial", userMobileInitialListener)
          .on("print_queue", printQueueListener)
          .on("call_queue", callQueueListener)
          .on("finish_queue", finishQueueListener)
    ;

    // Loading stays on until the initial snapshot, a generic error or a service error clears it.
    setLoading(true);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (reconnectHandler != null) {
      // Drops any pending reconnect so a destroyed activity does not reopen the socket.
      reconnectHandler.removeCallbacks(reconnectRunnable);
    }

    if(socket != null){
      // off() removes every listener, including the disconnect listener, so no event reaches the
      // views after this point.
      socket.off();
    }

    if(socket.connected()){
      closing = true;

      socket.disconnect();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Drops any pending reconnect so the socket stays closed while the activity is paused.
    if (reconnectHandler != null) {
      reconnectHandler.removeCallbacks(reconnectRunnable);
    }

    if(socket != null && socket.connected()){
      closing = true;

      socket.disconnect();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The old transport hook is removed first so repeated resumes do not stack duplicate header
    // listeners.
    socket.io().off("transport");
    // The manager emits "transport" for each transport it creates, and each transport fires
    // requestHeaders before its requests, so the headers below go out on every request.
    socket.io().on("transport", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        ((Transport) args[0]).on("requestHeaders", new Emitter.Listener() {
          @Override
          public void call(Object... args) {
            Log.i("TAG_DEBUG_QUEUE", "EVENT TRANSPORT FIRED");

            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];

            // Authorization is the shop's API key joined to the app's package name with a colon.
            headers.put("authorization", Arrays.asList(new String[] { MyApplication.getInstance().shopInfo.letzqApiKey + ":" + getApplicationContext().getPackageName() }));
            headers.put("device_type", Arrays.asList(new String[] { "user_mobile" }));
            headers.put("queue_type", Arrays.asList(new String[] { queueType.queueTypeCode }));
            headers.put("branch_queue_type", Arrays.asList(new String[] { queueType.branchQueueTypeCode }));
            headers.put("branch_uuid", Arrays.asList(new String[] { branch.uuid }));
            headers.put("platform", Arrays.asList(new String[] { "android" }));

            // The access token header is sent only when signed in, prefixed with "GARRONIA:".
            if(ModuleResolver.currentMember != null) {
              headers.put("accesstoken", Arrays.asList(new String[]{"GARRONIA:" + ModuleResolver.currentMember.sessionToken}));
            }
          }
        });
      }
    });

    // Reset before connecting so that any later unplanned disconnect schedules a retry again.
    closing = false;

    if (socket != null && !socket.connected()) {
      Log.i("TAG_DEBUG", "RECONNECT SOCKET IF DISCONNECTED");

      socket.connect();
    }
  }
}
