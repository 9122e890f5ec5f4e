/*
 * Uploads the student card image for verification on a background thread and reports the server's
 * verdict. doInBackground posts a multipart request holding the JPEG and a JSON user id, and
 * returns the first line of the reply, or null on any failure. onPostExecute runs afterwards on
 * the UI thread. It closes the activity's progress dialog and picks a message from the reply's
 * status object. The card image and user id come from static state in StudentVerificationActivity
 * and GlobalVariables.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.StudentVerificationActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public final class StudentVerificationTask extends AsyncTask
{

  private StudentVerificationActivity activity;
  
  public StudentVerificationTask(StudentVerificationActivity activity)
  {
    super();
    this.activity = activity;
  }

  protected final Object doInBackground(Object params[])
  {
    return sendVerificationRequest();
  }

  protected final void onPostExecute(Object result)
  {
    // A null result means the request failed. The dialog is closed and the Fail message is shown.
    String s = (String)result;
      try {
        if (StudentVerificationActivity.getProgressDialog(activity).isShowing()) {
          StudentVerificationActivity.getProgressDialog(activity).dismiss();
        }
        if (s != null){
          Log.d("check", (new StringBuilder("sResponse: ")).append(s).toString());
          JSONObject jsonresponse = new JSONObject(s);
          Boolean flag = Boolean.valueOf(false);
          JSONObject jsonobjectstatus = jsonresponse.getJSONObject("status");
          String isSuccess = jsonobjectstatus.getString("message");
          // The success value is cast to Boolean, so a reply whose status.success is not a JSON
          // boolean throws. The catch below only logs that, and no message is shown.
          flag = (Boolean)jsonobjectstatus.get("success");
          if (isSuccess != null){
            // A true success flag shows the "submitted" message. False shows a "still being
            // reviewed" message, which is also titled "Success".
            if(flag){
              activity.showMessage("Success", "ส่งรูปบัตรประจำตัวสำเร็จแล้ว ทางเจ้าหน้าที่จะใช้เวลาพิจารณา 3-4 วัน หากการตรวจสอบสถานะเสร็จสิ้น จะมีอีเมล์ตอบรับไปยังอีเมล์ของท่าน");
            }else{
              activity.showMessage("Success", "ขณะนี้กำลังรอพิจารณาสถานะที่เคยส่งไปอยู่ กรุณารอจนกว่าการพิจารณาเดิมจะเสร็จสิ้น");
            }
          }else{
            activity.showMessage("Fail", "เกิดข้อผิดพลาดระหว่างการส่ง กรุณาลองใหม่อีกครั้ง");
          } 
        }else{
          activity.showMessage("Fail", "เกิดข้อผิดพลาดระหว่างการส่ง กรุณาลองใหม่อีกครั้ง");
        }
      } catch (Exception e) {
      Log.e(e.getClass().getName(), e.getMessage(), e);
      }
  }

  protected final void onProgressUpdate(Object params[])
  {    
  }  

/**
 * Returns the first line of the response body, read as UTF-8, or null if any step throws. The
 * connection manager is shut down in every case.
 */
private String sendVerificationRequest() {
    HttpResponse httpResponse;
    HttpClient httpClient = null;
    HttpContext localContext = null;
    String gotResponse = null;
    try {
        httpClient = new DefaultHttpClient();
        localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost("https://www.ebookstore.example/private/app/api/released/index.php?api=Bundle&method=SendUserDataToVerify");
        MultipartEntity multiPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        // adding image
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Compresses the card image as JPEG at quality 30 to keep the upload small. The file part
        // is named after the user id, for example 42.jpg.
        StudentVerificationActivity.getCardImage().compress(Bitmap.CompressFormat.JPEG, 30, bos);
        byte[] scaledData = bos.toByteArray();
        multiPartEntity.addPart("image", new ByteArrayBody(scaledData, GlobalVariables.currentUser.userId+".jpg"));
        // adding json data
        multiPartEntity.addPart("data", new StringBody("{\"user_id\":\""+ GlobalVariables.currentUser.userId +"\"}"));
        // Set the entity on the request
        httpPost.setEntity(multiPartEntity);
        // Execute the request
        httpResponse = httpClient.execute(httpPost, localContext);
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
        // Only one line is read, so the server's JSON reply must fit on a single line for
        // onPostExecute to parse it.
        gotResponse = reader.readLine();
        reader.close();

    } catch (Exception e) {
        Log.d("Check", (new StringBuilder("Exception: ")).append(e).toString());
        if (StudentVerificationActivity.getProgressDialog(activity).isShowing()) {
            StudentVerificationActivity.getProgressDialog(activity).dismiss();
        }
        Log.e(e.getClass().getName(), e.getMessage(), e);
    } finally {
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }
    }
    return gotResponse;
}
}
