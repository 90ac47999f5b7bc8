/*
 * Robolectric tests of the membership tab, each run against the in-process local API server. setUp
 * resets the server, launches the app through AppStart.Host, waits for the tab bar, taps the
 * second tab and waits until the member id view is on screen, so every test starts on a shown
 * membership tab. The tests then check the member barcode and its image request, the brightness
 * boost on a tap and its timeout, how the barcode view measures, and the banner list dialog,
 * including after the activity is recreated.
 */
package com.dorritor.ja.catalogue.tabs.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorritor.catalogue.AppStart;
import com.dorritor.catalogue.MainActivity;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewContainerActivity;
import com.dorritor.ja.catalogue.components.member_id.MemberBarcodeImageView;
import com.dorritor.ja.catalogue.dialogs.SelectableDialog;
import com.dorritor.ja.catalogue.fragments.linkage.RequiredLinkageTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import localapi.LocalApiServer;

/** The membership tab's member barcode and its include-area banners. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTabTest {

    /**
     * Upper bound given to every host.waitUntil call in this class.
     */
    private static final long WAIT = 40000;
    private AppStart.Host host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // reset() drops tokens, favourites, failures set by tests and the request log, so
        // getRequests later sees only this test's traffic.
        LocalApiServer.start().reset();
        host = new AppStart.Host();
        host.launch();
        host.waitUntil("tabs", () -> RequiredLinkageTest.tabsShown(host.top()), WAIT);
        main = (MainActivity) host.top();
        // Index 1 is the second tab, the one the next wait expects to hold memberIdView.
        RequiredLinkageTest.tapTab(main, 1);
        // isShown() is true only when the view and all its ancestors are visible, so this waits
        // for the tab to be actually displayed, not just inflated.
        host.waitUntil("membership tab", () -> main.findViewById(R.id.memberIdView) != null
                && main.findViewById(R.id.memberIdView).isShown(), WAIT);
    }

    /**
     * The server's member id with its barcode; a tap brightens the window until the Start's seconds pass.
     * Native graphics, as the start command draws: the barcode is decoded by the platform's own code.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void barcodeAndBrightness() throws Exception {
        View member = main.findViewById(R.id.memberIdView);
        ImageView barcode = member.findViewById(R.id.autoResizableImageView);
        // The barcode image arrives over HTTP, so the assertions below wait until it has been set
        // on the view.
        host.waitUntil("barcode", () -> barcode.getDrawable() != null, WAIT);
        // The id 100020003000 from the image path below is shown grouped in fours: "1000 2000
        // 3000".
        assertEquals("1000 2000 3000", ((TextView) member.findViewById(R.id.textView)).getText().toString());
        // Stays empty when no barcode request was made, and then the assertion fails with that
        // empty string as its message.
        String request = "";
        // Each log entry reads "METHOD path?query -> status"; the loop keeps the last matching
        // one.
        for (String r : LocalApiServer.get().getRequests()) if (r.contains("/img/barcode/member-100020003000.png")) request = r;
        // The request must carry access_token=, must not still hold the __ACCSESSTOKEN__ text, and
        // must have been answered with status 200.
        assertTrue(request, request.contains("access_token=") && !request.contains("__ACCSESSTOKEN__") && request.endsWith("200"));

        // Saved so the last assertion can check that the window returns to this value.
        float before = main.getWindow().getAttributes().screenBrightness;
        member.performClick();
        assertEquals(1.0f, main.getWindow().getAttributes().screenBrightness, 0.001f);
        // Five seconds later the window must still be at full brightness, and a second tap keeps
        // it there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        member.performClick();
        assertEquals(1.0f, main.getWindow().getAttributes().screenBrightness, 0.001f);
        // Six more seconds: eleven after the first tap and six after the second, by which point
        // the brightness must be back to its saved value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(before, main.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    /** A barcode first measured at no width takes its size on the next measure. */
    @Test
    public void barcodeMeasuredFirstAtNoWidthIsSizedLater() {
        MemberBarcodeImageView barcode = new MemberBarcodeImageView(main, null);
        barcode.setScaleX(0.6f);
        barcode.setScaleY(0.4f);
        barcode.setImageBitmap(Bitmap.createBitmap(500, 100, Bitmap.Config.ARGB_8888));
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The first pass, at an exact width of 0, is the case under test: that result must not
        // stick once a real width is offered.
        barcode.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), height);
        barcode.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), height);
        // Expected sizes: width 1000 × 0.6 = 600; the 500×100 bitmap at 1000 wide is 200 high, and
        // 200 × 0.4 = 80.
        assertEquals(600, barcode.getMeasuredWidth());
        assertEquals(80, barcode.getMeasuredHeight());
    }

    /** The include-area rows from the server; a banner with two links offers a list, the choice opens. */
    @Test
    public void bannerWithSeveralLinksOffersList() throws Exception {
        ViewGroup area = main.findViewById(R.id.linearLayoutIncludeArea);
        // Waits for both rows from the include-area layout before touching the second one.
        host.waitUntil("banners", () -> area.getChildCount() == 2, WAIT);
        View second = ((ViewGroup) area.getChildAt(1)).getChildAt(0);
        second.performClick();
        // Waits for both the dialog fragment and its view, since the list is looked up inside that
        // view.
        host.waitUntil("list", () -> RequiredLinkageTest.find(main.getSupportFragmentManager(), SelectableDialog.class) != null
                && RequiredLinkageTest.find(main.getSupportFragmentManager(), SelectableDialog.class).getView() != null, WAIT);
        ListView list = RequiredLinkageTest.find(main.getSupportFragmentManager(), SelectableDialog.class)
                .getView().findViewById(R.id.itemList);
        // One entry for each of the banner's two links.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.waitUntil("help page", () -> host.top() instanceof WebViewContainerActivity, WAIT);
        assertEquals(LocalApiServer.get().baseUrl() + "web/help", host.top().getIntent().getStringExtra("scheme:url"));
        assertNotNull(main);
    }

    /** After a rotation the list still closes on a tap beside it. */
    @Test
    public void bannerListClosesBesideItAfterRotation() throws Exception {
        ViewGroup area = main.findViewById(R.id.linearLayoutIncludeArea);
        host.waitUntil("banners", () -> area.getChildCount() == 2, WAIT);
        ((ViewGroup) area.getChildAt(1)).getChildAt(0).performClick();
        host.waitUntil("list", () -> RequiredLinkageTest.find(main.getSupportFragmentManager(), SelectableDialog.class) != null, WAIT);
        // Destroys and rebuilds the activity as a rotation would; the fragment manager must bring
        // the dialog back in the new instance.
        host.controller(main).recreate();
        // From here on only the new activity is used; main refers to the destroyed one.
        MainActivity rotated = (MainActivity) host.top();
        host.waitUntil("list again", () -> RequiredLinkageTest.find(rotated.getSupportFragmentManager(), SelectableDialog.class) != null
                && RequiredLinkageTest.find(rotated.getSupportFragmentManager(), SelectableDialog.class).getView() != null, WAIT);
        // The background view lies beside the list; a click on it must dismiss the dialog, which
        // the next wait checks.
        RequiredLinkageTest.find(rotated.getSupportFragmentManager(), SelectableDialog.class)
                .getView().findViewById(R.id.background).performClick();
        host.waitUntil("list closed", () -> RequiredLinkageTest.find(rotated.getSupportFragmentManager(), SelectableDialog.class) == null, WAIT);
    }
}
