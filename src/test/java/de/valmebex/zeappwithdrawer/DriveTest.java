/*
 * Tests of the Google Drive backup. The first checks what happens without a signed-in account:
 * turning the Drive switch on leads the main screen to start Google sign-in, and a stamp-out shows
 * a toast that Drive backup is not possible. The same toast also comes from ZEReceiver when
 * MainActivity's static context is null. The second test checks the requests DriveServiceHelper
 * sends through google-http-client's MockHttpTransport. drive() logs each request to requests and
 * answers a GET with the current listing. driveRequests therefore sets listing before each call
 * and then checks the logged requests from the head in order.
 */
package de.valmebex.zeappwithdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;

import com.google.android.gms.tasks.Task;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.valmebex.zeappwithdrawer.util.DriveServiceHelper;
import de.valmebex.zeappwithdrawer.util.GoogleDriveFileHolder;

/**
 * Drive backup on stamp-out, and the database settings' Drive switch.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {

    /**
     * Filled by the mock transport, in request order, and emptied by the assertions.
     */
    private final List<String> requests = new ArrayList<>();
    private String listing;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void driveBackupWithoutAccountSignsInAndSaysSo() throws Exception {
        PreferenceFragment database = TestSupport.settings(SettingsActivity.DatabasePreferenceFragment.class);
        TestSupport.clickPreference(database, "pref_drive_backup");

        ActivityController<MainActivity> main = TestSupport.startMain();
        // no account: Google sign-in is started
        Intent signIn = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Only the class-name suffix is checked, since the sign-in activity comes from the Google
        // sign-in library.
        assertTrue(signIn.getComponent().getClassName().endsWith(".signin.internal.SignInHubActivity"));

        // Premium and automatic backup are set, so the stamp-out attempts a backup without an
        // account.
        TestSupport.prefs().edit().putBoolean("pref_is_premium", true).putBoolean("pref_auto_backup", true).commit();
        main.get().findViewById(R.id.button_stamp_out).performClick();
        assertEquals(main.get().getString(R.string.toast_drivebackup_not_possible), ShadowToast.getTextOfLatestToast());

        // the notification's stamp-out in a process where the main screen never started
        java.lang.reflect.Field context = MainActivity.class.getDeclaredField("context");
        // field.set(null, …) works here only because context is a static field; clearing it stands
        // for a process where the main screen never started.
        context.setAccessible(true);
        context.set(null, null);
        // Clears earlier toasts, so the next assertion can only see the receiver's own toast.
        ShadowToast.reset();
        new ZEReceiver().onReceive(main.get(), new Intent(main.get(), ZEReceiver.class).putExtra("id", 1));
        assertEquals(main.get().getString(R.string.toast_drivebackup_not_possible), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The Drive client on google-http-client's mock transport: each request is noted as
     * "METHOD url body"; a listing answers with listing, a create with the id "new".
     */
    private Drive drive() {
        MockHttpTransport transport = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) {
                return new MockLowLevelHttpRequest(url) {
                    @Override
                    public LowLevelHttpResponse execute() throws java.io.IOException {
                        // The URL is decoded, so the assertions compare readable queries. A
                        // request without a body leaves a trailing space.
                        requests.add(method + " " + URLDecoder.decode(url, "UTF-8") + " " + getContentAsString());
                        MockLowLevelHttpResponse response = new MockLowLevelHttpResponse().setContentType("application/json");
                        // The first request of a resumable upload only gets a Location header. The
                        // client then sends the bytes to that address in a second request.
                        if (url.contains("uploadType=resumable")) {
                            return response.addHeader("Location", "https://upload.test/session");
                        }
                        // Every GET is answered with listing. Every other method gets the object
                        // with id "new", so a created folder's id is "new".
                        return response.setContent(method.equals("GET") ? listing : "{\"id\":\"new\"}");
                    }
                };
            }
        };
        // A null request initializer means no credentials are added to the requests.
        return new Drive.Builder(transport, GsonFactory.getDefaultInstance(), null).setApplicationName("test").build();
    }

    private static <T> T await(Task<T> task) throws Exception {
        // Polls at most 200 × 10 ms, or two seconds. getResult throws if the task failed or is
        // still incomplete after that.
        for (int i = 0; i < 200 && !task.isComplete(); i++) {
            Thread.sleep(10);
        }
        return task.getResult();
    }

    @Test
    public void driveRequests() throws Exception {
        DriveServiceHelper helper = new DriveServiceHelper(drive());
        // The recorded start of each listing request; the q value follows, and folder narrows a
        // query to folders.
        String files = "GET https://www.googleapis.com/drive/v3/files?fields=files(id, name, mimeType, modifiedTime, size)&q=";
        String folder = "mimeType='application/vnd.google-apps.folder' and ";

        listing = "{\"files\":[{\"id\":\"zeapp\",\"name\":\"ZEapp\"}]}";
        assertEquals("zeapp", await(helper.createFolderIfNotExist("ZEapp", null)).getId());
        assertEquals(files + folder + "name='ZEapp' and trashed=false&spaces=drive ", requests.remove(0));
        // A listing that finds the folder returns its id, and no POST follows.
        assertTrue(requests.isEmpty()); // found, so not created

        listing = "{\"files\":[]}";
        // An empty listing leads to a POST that creates the folder under the given parent, and the
        // mock's id comes back.
        assertEquals("new", await(helper.createFolderIfNotExist("Autobackup", "zeapp")).getId());
        assertEquals(files + folder + "name='Autobackup' and trashed=false and 'zeapp' in parents&spaces=drive ",
                requests.remove(0));
        assertEquals("POST https://www.googleapis.com/drive/v3/files?fields=id, name, mimeType, modifiedTime, size "
                + "{\"mimeType\":\"application/vnd.google-apps.folder\",\"name\":\"Autobackup\",\"parents\":[\"zeapp\"]}",
                requests.remove(0));

        listing = "{\"files\":[{\"id\":\"b1\",\"modifiedTime\":\"2020-01-02T03:04:05.000Z\"}]}";
        List<GoogleDriveFileHolder> found = await(helper.queryFiles("auto"));
        assertEquals(files + "'auto' in parents and trashed=false&spaces=drive ", requests.remove(0));
        assertEquals("b1", found.get(0).getId());
        // The listing's RFC 3339 UTC time is parsed into epoch milliseconds.
        assertEquals(1577934245000L, found.get(0).getModifiedTime().getValue());

        await(helper.deleteFolderFile("b1"));
        assertEquals("DELETE https://www.googleapis.com/drive/v3/files/b1 ", requests.remove(0));

        File db = new File(TestSupport.context().getCacheDir(), "backup.db");
        Files.write(db.toPath(), "data".getBytes());
        // A 4-byte file is uploaded: the POST carries the metadata with the parent, and the PUT to
        // the session address carries the content.
        await(helper.uploadFile(db, "application/x-sqlite3", "ZEapp_auto_backup_1.db", "auto"));
        assertTrue(requests.remove(0).endsWith("uploadType=resumable "
                + "{\"mimeType\":\"application/x-sqlite3\",\"name\":\"ZEapp_auto_backup_1.db\",\"parents\":[\"auto\"]}"));
        assertEquals("PUT https://upload.test/session data", requests.remove(0));
    }
}
