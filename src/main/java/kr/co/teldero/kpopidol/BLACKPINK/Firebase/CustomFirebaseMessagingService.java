/*
 * Handles incoming push messages in one of two ways. A message whose "refund" data value is true
 * starts a refund check: the order ID in the message is compared with the one saved under the
 * product ID, and on a match a billing processor is started whose initialization callback consumes
 * the purchase. Any other message copies its video, list and link fields into instance fields and
 * picks a title and body. It then posts a task to the main thread that downloads the optional
 * image and shows a notification whose tap intent carries those fields to the splash screen.
 * Because the fields live on the service instance, the notification reads whatever they hold when
 * the download finishes.
 */
package kr.co.teldero.kpopidol.BLACKPINK.Firebase;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import kr.co.teldero.kpopidol.BLACKPINK.R;
import kr.co.teldero.kpopidol.BLACKPINK.SplashActivity;
import kr.co.teldero.kpopidol.BLACKPINK.PrefsManager;

public class CustomFirebaseMessagingService extends FirebaseMessagingService implements BillingProcessor.IBillingHandler {

   /**
    * Set by non-refund messages and read by showNotification once the image task finishes.
    * imgPath, type, listId and directUrl are only overwritten when a message carries them, so
    * otherwise they keep the values from an earlier message.
    */
   private String imgPath;
   private String videoId;
   private String artist;
   private String title;
   private int type;
   private String listId;
   private String directUrl;

   /**
    * Created only in the refund branch, after productId is set, because onBillingInitialized reads
    * productId.
    */
   private BillingProcessor billing;
   private String productId;
   private PrefsManager purchaseStore;

   /**
    * Holds the product ID from the store listing, or "0" when no listing details come back. This
    * is the ID passed to consumePurchase.
    */
   private String purchasedProductId;

   @Override
   public void onProductPurchased(String productId, TransactionDetails details) {
   }
   @Override
   public void onBillingInitialized() {
      // 환불 대상 제품이 구매된 상태면 소비 처리
      Log.d("FirebaseService","+++ mBp : "+billing+" +++");
      Log.d("FirebaseService","+++ mInAppPurchaseItemID : " + productId + " +++");
      SkuDetails product = billing.getPurchaseListingDetails(productId);

      String price;
      if (product == null) {
         purchasedProductId = "0";
         price = "";
      } else {
         purchasedProductId = product.productId;
         price = product.priceText;
      }

      Log.d("FirebaseService","+++ mProductId, price : " + purchasedProductId + ", " + price + " +++");

      // Ownership is checked for the product ID from the message, while the consume call below
      // uses the ID taken from the listing.
      boolean isUnlocked = billing.isPurchased(productId);
      Log.d("FirebaseService","+++ isPurchased : " + isUnlocked + " +++");
      if (isUnlocked) {
         billing.consumePurchase(purchasedProductId);
         Log.d("FirebaseService", "+++ "+purchasedProductId+" consumed +++");
      }
   }
   @Override
   public void onPurchaseHistoryRestored() {}
   @Override
   public void onBillingError(int errorCode, Throwable error) {
      Log.e("FirebaseService", "+++ onBillingError, Error Code : " + errorCode);
   }

   /**
    * Created with no looper argument while the service is constructed, so it posts to the main
    * thread.
    */
   Handler mainHandler = new Handler();

   @Override
   public void onMessageReceived(RemoteMessage remoteMessage) {
      Log.d("FirebaseService", "+++ From: " + remoteMessage.getFrom() + " +++");

      Log.d("FirebaseService", "+++ From Message data payload: " + remoteMessage.getData() );

      Map<String, String> data = remoteMessage.getData();
      if (data == null) return;

      String key = "refund";
      // parseBoolean turns a missing or non-"true" value (case ignored) into false, so such
      // messages take the notification branch.
      if (Boolean.parseBoolean(data.get(key))) {
         purchaseStore = new PrefsManager(getApplication());
         // 환불
         productId = data.get("productID");
         String orderID = data.get("orderID");

         // The saved order ID is stored under the product ID. If none is stored,
         // equalsIgnoreCase(null) returns false and the refund message has no effect.
         String savedOrderID = purchaseStore.getStringPref(productId);
         Log.d("FirebaseService", "+++ mInAppPurchaseItemID, orderID, savedOrderID : " + productId + ", " + orderID + ", " + savedOrderID);
         if (orderID.equalsIgnoreCase(savedOrderID)) {
            // 환불할 orderID와 현재 유저가 가지고 있는 orderID가 일치할 경우 해당 productID에 대해 아이템 소비 처리
            billing = new BillingProcessor(getApplicationContext(), getString(R.string.in_app_license_key), this);
            // Consumption continues in onBillingInitialized, which is called back on this instance
            // once the processor is ready.
            billing.initialize();
         }
      }
      else {
         // Unlike the optional fields below, these three are always overwritten and become null
         // when the message leaves them out.
         videoId = data.get("videoID");
         artist = data.get("artist");
         title = data.get("title");

         // When present, the type value must be decimal integer text for parseInt.
         if (data.get("type") != null)
            type = Integer.parseInt(data.get("type"));

         if (data.get("listID") != null)
            listId = data.get("listID");

         if (data.get("directUrl") != null)
            directUrl = data.get("directUrl");

         if (data.get("imgPath") != null)
            imgPath = data.get("imgPath");

         String subject = null;
         String contents = null;
         // A notification payload takes precedence. When one exists, the data "subject" and
         // "contents" are ignored even if its title or body is null.
         if (remoteMessage.getNotification() != null) {
            subject = remoteMessage.getNotification().getTitle();
            contents = remoteMessage.getNotification().getBody();

         } else {
            if (data.get("subject") != null) {
               subject = data.get("subject");
            }
            if (data.get("contents") != null) {
               contents = data.get("contents");
            }
         }

         // Copied into locals so the Runnable can capture them. A later message may overwrite the
         // imgPath field before the Runnable runs.
         String finalImgPath = imgPath;
         Log.d("FirebaseService", "+++ From data :subject, contents, videoID, listID, artist, title, type, directUrl " + subject + ", " + contents + ", " + videoId + ", " + listId + ", " + artist + ", " + title + ", " + type + ", " + directUrl + " +++");

         String finalSubject = subject;
         String finalContents = contents;
         // Posted to the main thread because an AsyncTask has to be executed from the UI thread,
         // and onMessageReceived is not called on it.
         mainHandler.post(new Runnable() {
            @Override
            public void run() {
               new NotificationImageTask(finalSubject, finalContents, finalImgPath).execute();
            }
         });

      }
   }

   @Override
   public void onNewToken(String token) {
      super.onNewToken(token);
      // Only logs the event; the token is not stored or sent anywhere here.
      Log.e("FirebaseService", "+++ NEW_TOKEN received +++");
   }

   /**
    * Downloads the image in doInBackground on a worker thread, then calls showNotification from
    * onPostExecute on the main thread. The varargs parameter of doInBackground is not used.
    */
   public class NotificationImageTask extends AsyncTask<String, Void, Bitmap> {

      private String subject;
      private String contents;
      private String imageUrl;

      public NotificationImageTask(String _subject, String _contents, String _imgPath) {
         super();
         subject = _subject;
         contents = _contents;
         imageUrl = _imgPath;
      }

      @Override
      protected Bitmap doInBackground(String... arg0) {

         URL url = null;
         Bitmap bitmap = null;
         // A null or malformed imgPath throws MalformedURLException, and a network failure throws
         // IOException. Both leave bitmap null, as does data that BitmapFactory cannot decode, and
         // a null bitmap selects the text-only notification.
         try {
            url = new URL(imageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();

            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();

         } catch (MalformedURLException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }
         return bitmap;
      }
      @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
      @Override
      protected void onPostExecute(Bitmap result) {
         super.onPostExecute(result);

         // The tap extras are read from the outer fields now, not when the message arrived, so a
         // message that came in during the download can change them.
         showNotification(subject, contents, result);
      }
   }

   private void showNotification(String subject, String contents, Bitmap bitmap) {
      Intent intent = new Intent(this, SplashActivity.class);
      intent.putExtra("videoID", videoId);
      intent.putExtra("artist", artist);
      intent.putExtra("title", title);
      intent.putExtra("type", type);
      intent.putExtra("listID", listId);
      intent.putExtra("directUrl", directUrl);
      // Tapping clears activities above SplashActivity. FLAG_ONE_SHOT lets the PendingIntent fire
      // only once; FLAG_UPDATE_CURRENT gives a still pending one this push's extras.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
              PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
      // Used only by the pre-Android-O builders; on O and above the channel controls sound.
      Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

      NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // Registered on every notification. Re-registering an existing channel ID keeps the
         // user's settings for it, so the low importance applies only when the channel is first
         // created.
         NotificationChannel channel = new NotificationChannel("my_channel_01","noti_channel_01", NotificationManager.IMPORTANCE_LOW);

         channel.setDescription("noti channel");
         channel.enableLights(true);
         channel.setLightColor(Color.rgb(246, 118, 153));
         channel.enableVibration(true);
         // The pattern is a 0 ms wait, a 150 ms buzz, a 150 ms pause and another 150 ms buzz.
         channel.setVibrationPattern(new long[]{0, 150, 150, 150});

         notificationManager.createNotificationChannel(channel);

         Notification notification;
         // Large icon and big-picture style are added only when the image downloaded.
         if (bitmap != null) notification = new Notification.Builder(this)
                       .setContentIntent(pendingIntent)
                       .setContentTitle(subject)
                       .setContentText(contents)
                       .setSmallIcon(R.mipmap.ic_launcher)
                       .setLargeIcon(bitmap)
                       .setChannelId("my_channel_01")
                       .setStyle(new Notification.BigPictureStyle().bigPicture(bitmap))
                       .build();
         else notification = new Notification.Builder(this)
                       .setContentIntent(pendingIntent)
                       .setContentTitle(subject)
                       .setContentText(contents)
                       .setSmallIcon(R.mipmap.ic_launcher)
                       .setChannelId("my_channel_01")
                       .build();

         // Auto-cancel removes the notification from the shade once it is tapped.
         notification.flags |= Notification.FLAG_AUTO_CANCEL;
         // Every branch uses notification ID 0, so each new push replaces the one before it rather
         // than stacking.
         notificationManager.notify(0, notification);

      } else if (bitmap != null){
         // Before Android O there are no channels, so sound, vibration and lights are set on the
         // builder. The lights are on for 1 ms and off for 0 ms.
         Notification notification = new Notification.Builder(this)
                         .setContentIntent(pendingIntent)
                         .setContentTitle(subject)
                         .setContentText(contents)
                         .setSmallIcon(R.mipmap.ic_launcher)
                         .setLargeIcon(bitmap)
                         .setSound(defaultSoundUri)
                         .setVibrate(new long[]{0, 150, 150, 150})
                         .setLights(Color.rgb(246, 118, 153), 1, 0)
                         .setStyle(new Notification.BigPictureStyle().bigPicture(bitmap)).build();
         notification.flags |= Notification.FLAG_AUTO_CANCEL;
         notificationManager.notify(0, notification);
      } else {
         // Text-only version used before Android O when no image is available.
         Notification notification = new Notification.Builder(this)
                         .setContentIntent(pendingIntent)
                         .setContentTitle(subject)
                         .setContentText(contents)
                         .setSmallIcon(R.mipmap.ic_launcher)
                         .setSound(defaultSoundUri)
                         .setVibrate(new long[]{0, 150, 150, 150})
                         .setLights(Color.rgb(246, 118, 153), 1, 0).build();
         notification.flags |= Notification.FLAG_AUTO_CANCEL;
         notificationManager.notify(0, notification);
      }
   }
}
