/*
 * Robolectric tests of the locations list and detail, the providers map and the external link
 * module. setUp resets BackendServer and registers Picasso's provider so images can load. anaIn
 * stores a chosen language under lang in the prefs before signing in, list opens the locations
 * module and waits for its loading dialog to close, and rows flattens the list into one string
 * that assertions compare whole.
 */
package beldedor.solutions.teva;

import android.content.*;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetAddress;
import java.util.Locale;

import beldedor.solutions.teva.activities.EventActivity;
import beldedor.solutions.teva.activities.modules.*;
import beldedor.solutions.teva.components.LocationsComponent;
import beldedor.solutions.teva.utils.Almacen;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import stubs.backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    /**
     * Almacen is the app's Application, read for each test instance.
     */
    private final Almacen app = (Almacen) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppFlow.freshBackend();
        Robolectric.setupContentProvider(PicassoProvider.class, "beldedor.solutions.teva.com.squareup.picasso");
    }

    /** Signs in ana with this language saved as chosen. */
    private EventActivity anaIn(String lang) {
        // Mode 0 is MODE_PRIVATE, the same prefs file AppFlow.start writes.
        app.getSharedPreferences("prefs", 0).edit().putString("lang", lang).commit();
        return AppFlow.signInAna();
    }

    private static LinearLayout list(EventActivity home) {
        LocationsActivity screen = AppFlow.openModule(home, AppFlow.LOCATIONS, LocationsActivity.class);
        // The loading dialog closing means the reply has been shown.
        AppFlow.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen.findViewById(R.id.ll);
    }

    /** Headers as they read, rows as "-" + their name. */
    private static String rows(LinearLayout ll) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ll.getChildCount(); i++) {
            View v = ll.getChildAt(i);
            // Category headers are plain TextViews and LocationsComponent rows get a leading dash;
            // every entry ends in a pipe.
            s.append(v instanceof LocationsComponent ? "-" + ((TextView) v.findViewById(R.id.name)).getText() : ((TextView) v).getText()).append('|');
        }
        return s.toString();
    }

    @Test
    public void locationsUnderSortedCategoriesOpenTheirDetailAndMap() {
        LinearLayout ll = list(anaIn("en"));
        // Categories are sorted, each followed by its locations.
        assertEquals("Hotels|-Hotel Colón|Restaurants|-El Faro restaurant|Venues|-Main auditorium|", rows(ll));
        TravelsTest.loaded(ll.getChildAt(1).findViewById(R.id.imagen));

        ll.getChildAt(1).performClick();
        LocationDetailActivity detail = AppFlow.next(LocationDetailActivity.class);
        TravelsTest.loaded(detail.findViewById(R.id.imagen));
        assertEquals("Hotel Colón|Calle de Goya 10, Madrid|Official congress hotel.|",
                TravelsTest.texts(detail.findViewById(android.R.id.content), R.id.title, R.id.address, R.id.description));

        View button = detail.findViewById(R.id.button);
        button.performClick();
        // The button first asks for a geo URI with the address, spaces as plus signs.
        assertEquals("geo:0,0?q=Calle+de+Goya+10,+Madrid", shadowOf(app).getNextStartedActivity().getDataString());
        // With only a browser, the address opens in the web maps page.
        ComponentName browser = new ComponentName("web", "web.Browser");
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, http);
        // With activity checking on, an intent nothing resolves fails to start, so the geo request
        // fails and the app falls back to the http address with a toast.
        shadowOf(app).checkActivities(true);
        button.performClick();
        assertEquals(app.getString(R.string.nogooglemaps), ShadowToast.getTextOfLatestToast());
        assertEquals("http://maps.google.com/maps?q=Calle+de+Goya+10,+Madrid", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void categoriesAndLocationsFallBackToTheDefaultLanguage() {
        // With fr saved, which has no content, categories and names come in Spanish, the default
        // language.
        assertEquals("Hoteles|-Hotel Colón|Restaurantes|-Restaurante El Faro|Sedes|-Auditorio principal|", rows(list(anaIn("fr"))));
    }

    @Test
    public void noLocationsShowsTheEmptyLayout() throws Exception {
        EventActivity home = AppFlow.signInAna();
        // A MockWebServer takes the backend port and answers once with no locations and no
        // categories.
        BackendServer.stop();
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"data\":[],\"categoryTwo\":[]}"));
        server.start(InetAddress.getByName("127.0.0.1"), BackendServer.PORT);
        try {
            assertNull(list(home)); // the list layout was replaced
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void providersMapOpensTheProviderOfAFinishedPageAndNeedsAToken() {
        EventActivity home = TravelsTest.luisAt(1);
        WebView web = AppFlow.openModule(home, AppFlow.MAP, MapProvidersActivity.class).findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        String page = BackendServer.BASE + "/providersmap/reg34";
        assertEquals(page, shadow.getLastLoadedUrl());
        // A finished page without a fragment opens nothing.
        shadow.getWebViewClient().onPageFinished(web, page);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A link of the page changes the fragment, and the page finishes again.
        shadow.pushEntryToHistory(page + "#5-Plasma_Solutions");
        // The number before the dash becomes the id extra and the rest, underscores turned to
        // spaces, the title.
        shadow.getWebViewClient().onPageFinished(web, page + "#5-Plasma_Solutions");
        ProviderDetailsActivity provider = AppFlow.next(ProviderDetailsActivity.class);
        assertEquals(5, provider.getIntent().getIntExtra("id", 0));
        assertEquals("Plasma Solutions", ((TextView) provider.findViewById(R.id.toolbar_title)).getText().toString());

        // With register data cleared the map loads no url and leaves no dialog open.
        app.getRegisterData().clear();
        web = AppFlow.openModule(home, AppFlow.MAP, MapProvidersActivity.class).findViewById(R.id.webview);
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aLocationTheServerDoesNotHaveShowsTheError() {
        AppFlow.signInAna();
        // Location 99 is one the backend does not know.
        Robolectric.buildActivity(LocationDetailActivity.class, new Intent(app, LocationDetailActivity.class).putExtra("locationId", 99)).setup();
        AppFlow.waitFor(() -> app.getString(R.string.errorinrequest).equals(StartTest.alert()));
    }

    @Test
    public void linkedinLoadsItsAddressAndLeavingKeepsTheChosenLanguage() {
        ((ViewGroup) anaIn("es").findViewById(R.id.modulesll)).getChildAt(AppFlow.LINKEDIN).performClick();
        ActivityController<LinkedinActivity> c = Robolectric.buildActivity(LinkedinActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("https://www.linkedin.com", shadowOf((WebView) c.get().findViewById(R.id.webview)).getLastLoadedUrl());
        // On a device the WebView puts back the system language.
        Configuration config = c.get().getResources().getConfiguration();
        // Switching the resources to English imitates the WebView; pausing must restore the saved
        // es.
        config.setLocale(Locale.ENGLISH);
        c.get().getResources().updateConfiguration(config, null);
        c.pause();
        assertEquals("es", c.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
