/*
 * Runs the script of the exposure page in Rhino without a browser and calls the functions that
 * MainActivity calls on the page. load() cuts the first script block out of the HTML asset, gives
 * it a small document object, then evaluates it; each test then calls page functions through run()
 * and reads what the script wrote into the elements. Context.enter in @Before and Context.exit in
 * @After bracket each test on the same thread.
 */
package co.zalbero.photofriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Runs the script of the exposure page with the calls that MainActivity makes. */
public class ExposurePageTest {
    private Context cx;
    private Scriptable page;

    @Before
    public void load() throws Exception {
        String html = new String(Files.readAllBytes(Paths.get("src/main/assets/index_a.html")), "UTF-8");
        // Takes only the text between the first <script> and the first </script>; the 8 skips the
        // opening tag itself.
        String script = html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>"));
        cx = Context.enter();
        page = cx.initStandardObjects();
        // The least document the script needs: elements that hold a value, textContent and innerHTML.
        run("var els = {}; var document = { getElementById: function (id) {"
                + " return els[id] || (els[id] = { value: id == 'focal' ? '50' : '' }); } };");
        run(script);
    }

    @After
    public void exit() {
        Context.exit();
    }

    private String run(String js) {
        return Context.toString(cx.evaluateString(page, js, "page", 1, null));
    }

    private String ev() {
        return run("els.ev.textContent");
    }

    /**
     * Cuts out one table row, from the cell of the given aperture up to the row end; an aperture
     * that is missing gives -1 from indexOf, and the substring call throws.
     */
    private String row(String aperture) {
        String rows = run("els.rows.innerHTML");
        int at = rows.indexOf("<td>f/" + aperture + "</td>");
        return rows.substring(at, rows.indexOf("</tr>", at));
    }

    @Test
    public void lightSampleGivesEvAndShutterTimes() {
        // 640 lux gives EV 8.0, since 640 / 2.5 = 256 = 2^8.
        run("init(); model_sample_light(640.0);");
        assertEquals("8.0", ev());
        assertTrue(row("4"), row("4").contains("<td>1/16</td>"));
        assertTrue(row("1.4"), row("1.4").contains("<td>1/131</td>"));
        run("model_sample_light(1.25);");
        assertTrue(row("22"), row("22").contains("<td>968 s</td>"));
    }

    @Test
    public void pictureSampleWithSpotAdjustment() {
        // ISO 200, f/4 and 1/16 s give 7.0, which fits log2(4² / 0.0625) - log2(200 / 100) = 8 -
        // 1; a spot adjustment of -1.0 then gives 6.0.
        run("init(); model_sample_picture(200, 4, 0.0625);");
        assertEquals("7.0", ev());
        run("init(); model_sample_picture_ev(200, 4, 0.0625, -1.0);");
        assertEquals("6.0", ev());
        assertTrue(row("4"), row("4").contains("<td>1/4</td>"));
    }

    @Test
    public void unitsAndCircleOfConfusionKeepTheSample() {
        // init() runs again between the sample and the change, and the row must still show a
        // distance for that sample.
        run("init(); model_sample_light(640.0); init(); model_change_coc_microns(30);");
        assertTrue(row("4"), row("4").endsWith("<td>20.88 m</td>"));
        run("init(); model_change_imperial();");
        // 20.88 m is about 68.5 ft, and switching units leaves the EV at 8.0.
        assertTrue(row("4"), row("4").endsWith("<td>68.5 ft</td>"));
        assertEquals("8.0", ev());
        run("init(); model_change_metric();");
        assertTrue(row("4"), row("4").endsWith("<td>20.88 m</td>"));
    }
}
