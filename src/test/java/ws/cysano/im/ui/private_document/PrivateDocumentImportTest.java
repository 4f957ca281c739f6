package ws.cysano.im.ui.private_document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.util.doc.PrivateDocFile;
import app.util.doc.PrivateDocUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import app.ui.dialog.MessageDialog;
import ws.cysano.burnerline.R;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;

/**
 * From the vault home, a file on shared storage is imported into the private documents
 * (encrypted, listed), opened through a viewer, moved to a folder, its properties shown; an unpaid
 * user's sixth document is stopped by the free limit of 5.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateDocumentImportTest {

    private static final String TEXT = "Tax return 2025, refund 1,284.50, filed 2026-04-11";

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(View v) {
        idle(600);
        assertTrue(v.performClick());
        idle(0);
    }

    private static void importFromSdcard(PrivateDocumentActivity docs, String fileName) throws Exception {
        tap(docs.saveTab);
        int pos = -1;
        for (int i = 0; i < docs.localFiles.size(); i++) {
            if (fileName.equals(docs.localFiles.get(i).name)) {
                pos = i;
            }
        }
        assertTrue(pos >= 0);
        idle(600);
        docs.onItemLongClick(docs.listView, null, pos, pos);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0); // import
        OnlineUser.until(() -> !docs.loadingDialog28.isShowing());
    }

    private static PrivateDocData row(PrivateDocumentActivity docs, String name) {
        for (PrivateDocData d : docs.currentFiles) {
            if (name.equals(d.name)) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void fileFromSharedStorageIsImportedOpenedMovedAndTheSixthIsStopped() throws Exception {
        OnlineUser.signIn();
        File shared = Environment.getExternalStorageDirectory();
        shared.mkdirs();
        Files.write(new File(shared, "taxes.txt").toPath(), TEXT.getBytes(StandardCharsets.UTF_8));

        // Vault home, past its guide, documents item.
        SafeboxActivity vault = Robolectric.buildActivity(SafeboxActivity.class).setup().get();
        ViewPager guide = vault.findViewById(R.id.guide_page_viewpager);
        guide.setCurrentItem(2);
        idle(0);
        guide.findViewById(R.id.enter_vault_button).performClick();
        tap(vault.findViewById(R.id.tv_safebox_document));
        Intent open = shadowOf(vault).getNextStartedActivity();
        assertEquals(PrivateDocumentActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<PrivateDocumentActivity> controller = Robolectric.buildActivity(PrivateDocumentActivity.class, open).setup();
        PrivateDocumentActivity docs = controller.get();

        importFromSdcard(docs, "taxes.txt");

        String myDocs = PrivateDocumentActivity.rootPath + "/My Document";
        File[] dats = new File(myDocs).listFiles((d, n) -> n.endsWith(".dat"));
        assertEquals(1, dats.length);
        assertEquals(1, new File(myDocs).listFiles((d, n) -> n.endsWith(".manifest")).length);
        assertFalse(new String(Files.readAllBytes(dats[0].toPath()), StandardCharsets.ISO_8859_1).contains("refund"));

        // Listed in "My Document".
        tap(docs.docTab);
        assertEquals(docs.getString(R.string.privatedoc_my_folder), docs.currentFiles.get(0).name);
        idle(600);
        docs.listView.performItemClick(null, 0, 0);
        PrivateDocData doc = row(docs, "taxes.txt");
        assertNotNull(doc);
        assertEquals(TEXT.length(), doc.fileSize);

        // Its properties; open decrypts a temp copy and hands it to a viewer.
        idle(600);
        docs.listView.performItemClick(null, docs.currentFiles.indexOf(doc), 0);
        Intent props = shadowOf(docs).getNextStartedActivity();
        assertEquals(PrivateDocPropertyActivity.class.getName(), props.getComponent().getClassName());
        PrivateDocPropertyActivity property = Robolectric.buildActivity(PrivateDocPropertyActivity.class, props).setup().get();
        assertEquals("taxes", ((TextView) property.findViewById(R.id.doc_property_name)).getText().toString());
        assertEquals("txt", ((TextView) property.findViewById(R.id.doc_property_type)).getText().toString());
        assertEquals(PrivateDocUtils.formatFileSize(TEXT.length()),
                ((TextView) property.findViewById(R.id.doc_property_size)).getText().toString());

        ComponentName reader = new ComponentName("org.example.reader", "org.example.reader.View");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(reader);
        IntentFilter views = IntentFilter.create(Intent.ACTION_VIEW, "text/plain");
        views.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(reader, views);
        tap(property.openButton);
        Intent viewer = shadowOf(property).getNextStartedActivity();
        assertNotNull(viewer);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        assertEquals(TEXT, new String(Files.readAllBytes(new File(doc.hash).toPath()), StandardCharsets.UTF_8));

        // A folder at the top, then the document moved into it from its properties.
        tap(docs.docTab);
        tap(docs.header.addImage);
        MessageDialog create = (MessageDialog) ShadowDialog.getLatestDialog();
        docs.folderNameEdit.setText("Taxes");
        tap(create.positiveButton);
        assertTrue(docs.folderNames.contains("Taxes"));
        property = Robolectric.buildActivity(PrivateDocPropertyActivity.class, props).setup().get();
        tap(property.findViewById(R.id.doc_property_move));
        Intent moveIntent = shadowOf(property).getNextStartedActivity();
        PrivateDocFolderActivity picker = Robolectric.buildActivity(PrivateDocFolderActivity.class, moveIntent).setup().get();
        int taxes = -1;
        for (int i = 0; i < picker.docList.size(); i++) {
            if ("Taxes".equals(picker.docList.get(i).name)) {
                taxes = i;
            }
        }
        assertTrue(taxes >= 0);
        picker.listView.performItemClick(null, taxes, taxes);
        tap(picker.optButton);
        OnlineUser.until(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(1, new File(PrivateDocumentActivity.rootPath + "/Taxes").listFiles((d, n) -> n.endsWith(".dat")).length);
        assertEquals(0, new File(myDocs).listFiles((d, n) -> n.endsWith(".dat")).length);

        // Four more documents make five; the sixth import opens the premium guide instead.
        for (int i = 0; i < 4; i++) {
            new PrivateDocFile(docs, myDocs + "/" + (1000 + i) + ".dat").saveLocal(
                    new File(shared, "taxes.txt").getAbsolutePath(), "copy" + i + ".txt", OnlineUser.USER);
        }
        shadowOf(docs).clearNextStartedActivities();
        importFromSdcard(docs, "taxes.txt");
        Intent guideIntent = shadowOf(docs).getNextStartedActivity();
        assertEquals(PremiumFeaturesChlidActivity.class.getName(), guideIntent.getComponent().getClassName());
        assertEquals(5, docs.countNewFiles());
    }
}
