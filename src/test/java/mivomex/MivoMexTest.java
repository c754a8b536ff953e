/*
 * Tests the whole program through its window on a real JavaFX toolkit. The toolkit is started
 * once. Each test gets its own user.home, so the home-folder options file stays separate between
 * tests. fx runs UI work on the FX thread and waits for it, warten polls for background results,
 * and drop feeds files to the scene's drop handler. Example inputs are copied into a temp folder,
 * so outputs written beside them land there too. The tests cover language at startup, routing of
 * dropped files, batch output in text, MAT and CSV, automatic operation, saving and cancelling
 * options, and reloading for a new language.
 */
package mivomex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import us.hebi.matlab.mat.format.Mat5;

/**
 * The program's jobs through its window, started from the repository root under Xvfb.
 */
class MivoMexTest {

    @TempDir
    Path home;
    @TempDir
    Path daten;
    Stage stage;

    @BeforeAll
    static void startFx() {
        // Platform.startup may run only once per JVM, hence @BeforeAll.
        Platform.startup(() -> { });
        // Keeps the toolkit alive when hide() closes every window after a test.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void setHome() {
        // Read by MivoMexController when no options file lies in the working directory.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void hide() throws Exception {
        // A copy of the list, because hiding a window removes it from Window.getWindows.
        fx(() -> { for (Window w : List.copyOf(Window.getWindows())) w.hide(); return null; });
    }

    static <T> T fx(Callable<T> aufruf) throws Exception {
        FutureTask<T> task = new FutureTask<>(aufruf);
        Platform.runLater(task);
        // Exceptions from the callable, failed assertions included, come back wrapped in an
        // ExecutionException. The wait stops after 20 seconds with a TimeoutException.
        return task.get(20, TimeUnit.SECONDS);
    }

    static void warten(Callable<Boolean> bedingung) throws Exception {
        // Polls up to 200 times at 100 ms, about 20 seconds, then returns without failing; the
        // assertion that follows reports a timeout.
        for (int i = 0; i < 200 && !bedingung.call(); i++) {
            Thread.sleep(100);
        }
    }

    void start() throws Exception {
        // The stage must be created and started on the FX thread.
        stage = fx(() -> { Stage s = new Stage(); new MivoMex().start(s); return s; });
    }

    void optionen(String text) throws Exception {
        // Uses the home-folder location, the fallback when the working directory has no options
        // file.
        Files.createDirectories(home.resolve("MivoMex"));
        Files.writeString(home.resolve("MivoMex/MivoMex.properties"), text);
    }

    String optionsDatei() throws Exception {
        return Files.readString(home.resolve("MivoMex/MivoMex.properties"));
    }

    @SuppressWarnings("unchecked")
    <T extends Node> T node(String id) {
        // lookup takes a CSS selector: "#id" for an id or ".class" for a style class.
        return (T) stage.getScene().lookup(id);
    }

    MenuBar menu() {
        return node(".menu-bar");
    }

    /** Drops the files on the window as the user's drag and drop does. */
    void drop(File... files) throws Exception {
        fx(() -> {
            // Builds a dragboard without a real drag gesture.
            Dragboard db = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            db.setContent(Map.<DataFormat, Object>of(DataFormat.FILES, List.of(files)));
            // The scene's drop handler is called directly with a DRAG_DROPPED event whose
            // coordinates are all zero.
            stage.getScene().getOnDragDropped().handle(new DragEvent(DragEvent.DRAG_DROPPED, db, 0, 0, 0, 0, TransferMode.COPY, null, null, null));
            return null;
        });
    }

    File kopie(String name) throws Exception {
        return Files.copy(Path.of("example", name), daten.resolve(name)).toFile();
    }

    @Test
    void startOpensInLanguageOfOptionsFile() throws Exception {
        start();
        // Menu 1 is the language menu.
        assertEquals("Language", menu().getMenus().get(1).getText());
        optionen("Language=de\n");
        start();
        assertEquals("Sprache", menu().getMenus().get(1).getText());
        assertEquals("Starten", ((Button) node("#jButtonStart")).getText());
    }

    @Test
    void dropListsDataAndXmlFilesApart() throws Exception {
        start();
        Files.copy(Path.of("example/hum.xml"), daten.resolve("b.XML"));
        // c.log does not exist, yet it is listed, with its absolute path.
        drop(daten.resolve("b.XML").toFile(), kopie("log.dat"), new File("c.log"));
        assertEquals(List.of(daten.resolve("log.dat").toFile(), new File("c.log").getAbsoluteFile()),
                ((ListView<?>) node("#jListViewDataFiles")).getItems());
        assertEquals(List.of(daten.resolve("b.XML").toFile()), ((ListView<?>) node("#jListViewXmlFiles")).getItems());
        // Gives a job time to run, in case one had been started.
        Thread.sleep(1000);
        assertFalse(Files.exists(daten.resolve("b_log.dat")), "analysed without automatic operation");
    }

    @Test
    void batchRunsEveryPairInTheChosenOutput() throws Exception {
        start();
        // A schema-invalid XML file; the status text is checked for its error message below.
        Files.writeString(daten.resolve("bad.xml"), "<analysis><formula>x</formula></analysis>");
        drop(kopie("log.dat"), kopie("temp.xml"), kopie("hum.xml"), daten.resolve("bad.xml").toFile());
        TableView<String[]> table = node("#jTableViewResults");
        String[] ausgaben = {"#jRadioButtonText", "#jRadioButtonMatlab", "#jRadioButtonCsv"};
        // Each run pairs log.dat with all three XML files and adds three rows, so after run i the
        // table has 3(i+1) rows.
        for (int i = 0; i < 3; i++) {
            String ausgabe = ausgaben[i];
            fx(() -> { ((RadioButton) node(ausgabe)).setSelected(true); ((Button) node("#jButtonStart")).fire(); return null; });
            int zeilen = 3 * (i + 1);
            warten(() -> fx(() -> table.getItems().size() == zeilen));
        }
        // The first row is the data file name without its extension, followed by its number of
        // result lines.
        assertEquals(List.of("log", "3"), List.of(table.getItems().get(0)));
        assertEquals(Files.readString(Path.of("example/log.dat")).replace("\n", "\r\n"), Files.readString(daten.resolve("bad_log.dat")));
        // Output files are named after the XML file plus "_" plus the data file's name.
        assertEquals("42\r\n40\r\n", Files.readString(daten.resolve("hum_log.dat")));
        assertEquals(3, Files.readAllLines(daten.resolve("temp_log.dat")).size());
        assertEquals("42\r\n40\r\n", Mat5.readFromFile(daten.resolve("log.mat").toFile()).getChar("hum").getString());
        // One char variable per XML file, all in the same log.mat.
        assertEquals(3, Mat5.readFromFile(daten.resolve("log.mat").toFile()).getNumEntries());
        assertTrue(Files.readString(daten.resolve("log.csv")).contains("hum\r\n42\r\n40\r\n"));
        assertTrue(Files.readString(daten.resolve("log.csv")).contains("bad\r\n12:00:00.000;TEMP;20.5\r\n"));
        // The count is 2, because "42\r\n40\r\n" splits into three parts and one is subtracted.
        assertTrue(Files.readString(daten.resolve("conclusion_allLogfiles.csv")).contains("log.dat;hum;2\r\n"));
        String status = fx(() -> ((TextArea) node("#jTextAreaStatus")).getText());
        assertTrue(status.contains("ERROR reading the XML-File!"), status);
        assertFalse(status.contains("failed"), status);
    }

    @Test
    void autoOperationAnalysesDroppedDataFile() throws Exception {
        optionen("Language=en\nAutoOperation=true\n");
        start();
        // The XML file is dropped first, so it is already listed when the data file's drop starts
        // the job.
        drop(kopie("hum.xml"));
        drop(kopie("log.dat"));
        warten(() -> Files.exists(daten.resolve("hum_log.dat")));
        // The file can exist before its content is written, hence the second wait.
        warten(() -> Files.size(daten.resolve("hum_log.dat")) > 0);
        assertEquals("42\r\n40\r\n", Files.readString(daten.resolve("hum_log.dat")));
    }

    @Test
    void optionsDialogSavesAndCancels() throws Exception {
        start();
        Stage dialog = fx(() -> {
            // Menu 0, item 0 opens the options dialog, found as the only other window.
            menu().getMenus().get(0).getItems().get(0).fire();
            return (Stage) Window.getWindows().stream().filter(w -> w != stage).findFirst().get();
        });
        assertEquals("en", ((TextField) dialog.getScene().lookup("#jTextFieldLanguage")).getText());
        fx(() -> {
            // Failed assertions inside fx surface through its ExecutionException.
            assertTrue(((RadioButton) dialog.getScene().lookup("#jRadioButtonTextView")).isSelected());
            ((RadioButton) dialog.getScene().lookup("#jRadioButtonTableView")).setSelected(true);
            ((Button) dialog.getScene().lookup("#jButtonOptionsSave")).fire();
            return null;
        });
        assertFalse(dialog.isShowing());
        assertTrue(optionsDatei().contains("DefaultView=TableView"));
        // Saving applies the default view to the open window at once.
        assertEquals("jTabTable", fx(() -> ((TabPane) node("#jTabPane")).getSelectionModel().getSelectedItem().getId()));
        String gespeichert = optionsDatei();
        fx(() -> {
            menu().getMenus().get(0).getItems().get(0).fire();
            Stage zweiter = (Stage) Window.getWindows().stream().filter(w -> w != stage).findFirst().get();
            assertTrue(((RadioButton) zweiter.getScene().lookup("#jRadioButtonTableView")).isSelected());
            ((CheckBox) zweiter.getScene().lookup("#jCheckBoxAutoOptions")).setSelected(true);
            ((Button) zweiter.getScene().lookup("#jButtonOptionsCancel")).fire();
            return null;
        });
        // Cancel leaves the options file byte for byte as it was.
        assertEquals(gespeichert, optionsDatei());
    }

    @Test
    void languageMenuReloadsKeepsFilesAndSaves() throws Exception {
        start();
        // Neither file has to exist; listing does not check.
        drop(new File("a.dat"), new File("b.xml"));
        fx(() -> {
            menu().getMenus().get(1).getItems().stream().filter(m -> m.getText().equals("de")).findFirst().get().fire();
            return null;
        });
        assertEquals("Sprache", menu().getMenus().get(1).getText());
        // The reloaded window lists the files again from the temp file.
        assertEquals(1, ((ListView<?>) node("#jListViewDataFiles")).getItems().size());
        assertEquals(List.of(new File("b.xml").getAbsoluteFile()), ((ListView<?>) node("#jListViewXmlFiles")).getItems());
        assertTrue(optionsDatei().contains("Language=de"));
    }
}
