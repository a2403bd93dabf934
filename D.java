import java.io.*;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.*;
import org.apache.http.impl.client.DefaultHttpClient;
public class D { public static void main(String[] a) throws Exception {
  File f = File.createTempFile("123", null); try (FileOutputStream o = new FileOutputStream(f)) { o.write("log a\nlog b\n".getBytes()); }
  HttpPost p = new HttpPost("http://127.0.0.1:8766/api/clientlog");
  MultipartEntity m = new MultipartEntity();
  m.addPart("session", new StringBody("{\"session_id\":\"x\"}"));
  m.addPart("report" + File.separator + "123", new FileBody(f, "application/octet-stream"));
  p.setEntity(m);
  new DefaultHttpClient().execute(p);
}}
