/*
 * Runs the main window. initialize reads the options file from the working directory, or else from
 * user.home/MivoMex, and shows the default tab in the embedded batch view. Menu actions open the
 * options dialog or switch the language. A language switch saves the options, writes the listed
 * file paths to a temp file and calls parent.resetFXML, whose new controller reads them back
 * through setTmpSaveFile. Dropped paths are routed by extension into the batch view's two lists.
 * The owner must call the setters (stage, scene, parent, class loader, language file) before the
 * options dialog can open.
 */
package mivomex;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * FXML Controller class for the main window: options, language and dropped files.
 */
public class MivoMexController {

    /**
     * Owner of the modal options dialog.
     */
    private Stage stage;
    /**
     * Its stylesheets are copied onto the options dialog.
     */
    private Scene scene;
    private MivoMex parent;
    private ClassLoader classLoader;
    private String langFile;
    /**
     * The options file that was read, else the one under user.home/MivoMex.
     */
    private File optionFile;
    /**
     * The four options, with defaults "en", "TextView", false and false when the file lacks a key.
     */
    String OptionLanguage;
    String OptionDefaultView;
    boolean OptionCheckForUpdates;
    boolean OptionAutoOperation;

    @FXML
    private BatchJobController batchJobController;
    @FXML
    private Menu jMenuLanguage;

    /**
     * Reads the options file, found where MivoMex.start finds it, and applies the options.
     */
    @FXML
    private void initialize() throws IOException {
        // The working directory is checked first, so a file there takes precedence over the one in
        // the home folder.
        optionFile = new File(System.getProperty("user.dir"), "MivoMex.properties");
        if (!optionFile.exists()) {
            // The home path is kept even when no file exists there, so OptionsWrite later creates
            // the file in this place.
            optionFile = new File(System.getProperty("user.home") + File.separator + "MivoMex", "MivoMex.properties");
        }
        Properties options = new Properties();
        // A missing file leaves options empty, and every getProperty below falls back to its
        // default.
        if (optionFile.exists()) {
            try (Reader reader = Files.newBufferedReader(optionFile.toPath(), StandardCharsets.UTF_8)) {
                options.load(reader);
            }
        }
        OptionLanguage = options.getProperty("Language", "en");
        OptionDefaultView = options.getProperty("DefaultView", "TextView");
        // Boolean.parseBoolean is true only for "true" in any case; a missing key gives null and
        // therefore false.
        OptionCheckForUpdates = Boolean.parseBoolean(options.getProperty("CheckForUpdates"));
        OptionAutoOperation = Boolean.parseBoolean(options.getProperty("AutoOperation"));
        // This works here because FXML injects batchJobController before it calls initialize.
        OptionsSet();
    }

    /**
     * Rewrites the whole file with all four options. An IOException is logged and not thrown, so
     * callers carry on even when saving failed.
     */
    public void OptionsWrite() {
        Properties options = new Properties();
        options.setProperty("Language", OptionLanguage);
        options.setProperty("DefaultView", OptionDefaultView);
        options.setProperty("CheckForUpdates", String.valueOf(OptionCheckForUpdates));
        options.setProperty("AutoOperation", String.valueOf(OptionAutoOperation));
        // Creates the MivoMex folder on the first save. Its result is ignored; a failure shows up
        // as the writer's IOException.
        optionFile.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(optionFile.toPath(), StandardCharsets.UTF_8)) {
            options.store(writer, "MivoMex");
        } catch (IOException ex) {
            Logger.getLogger(MivoMexController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * "TableView" selects the results table, every other value the status text.
     */
    public void OptionsSet() {
        batchJobController.jTabPane.getSelectionModel().select(OptionDefaultView.equals("TableView")
                ? batchJobController.jTabTable : batchJobController.jTabText);
    }

    @FXML
    private void jMenuItemOptionsOnAction(ActionEvent event) throws IOException {
        // The bundle is read from langFile on each open, so the dialog's texts follow the current
        // language; langFile must already be set.
        ResourceBundle bundle;
        try (Reader reader = Files.newBufferedReader(Path.of(langFile), StandardCharsets.UTF_8)) {
            bundle = new PropertyResourceBundle(reader);
        }
        FXMLLoader loader = new FXMLLoader(classLoader.getResource("mivomex/Options.fxml"), bundle);
        Stage dialogStage = new Stage();
        // WINDOW_MODAL blocks input only to the owner window set on the next line.
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.initOwner(stage);
        dialogStage.setTitle(bundle.getString("menu.options"));
        dialogStage.setScene(new Scene(loader.load()));
        dialogStage.getScene().getStylesheets().addAll(scene.getStylesheets());
        // getController returns the controller only after load has run.
        OptionsController optionsController = loader.getController();
        optionsController.setStage(dialogStage);
        optionsController.setParent(this);
        dialogStage.show();
    }

    /**
     * Saves the language, keeps the listed files in a temp file and reloads the window in lang.
     */
    private void sprachWechsel(String lang) throws IOException {
        OptionLanguage = lang;
        // Saved first, so a later start opens in the chosen language.
        OptionsWrite();
        File tmpSaveFile = File.createTempFile("MivoMex", ".txt");
        // The temp file is removed when the JVM exits.
        tmpSaveFile.deleteOnExit();
        // Data files and XML files go into one list. On reload, auflisten sorts them again by
        // extension, so each list keeps its order.
        List<File> dateien = new ArrayList<>(batchJobController.jListViewDataFiles.getItems());
        dateien.addAll(batchJobController.jListViewXmlFiles.getItems());
        Files.write(tmpSaveFile.toPath(), dateien.stream().map(File::getAbsolutePath).toList(), StandardCharsets.UTF_8);
        parent.resetFXML(lang, tmpSaveFile);
    }

    /**
     * Lists the file: a name ending in .xml with the XML files, any other with the data files.
     * Returns true for a data file.
     */
    private boolean auflisten(String path) {
        // The check ignores case, so "b.XML" counts as an XML file. The file does not have to
        // exist.
        if (path.toLowerCase().endsWith(".xml")) {
            batchJobController.jListViewXmlFiles.getItems().add(new File(path));
            return false;
        }
        batchJobController.jListViewDataFiles.getItems().add(new File(path));
        return true;
    }

    /**
     * With OptionAutoOperation, a dropped data file is analysed at once with the listed XML files.
     */
    public void DragAndDrop(String path) {
        // auflisten runs first, so the file is listed even without automatic operation. Only the
        // dropped file is analysed, paired with every XML file listed so far; a dropped XML file
        // never starts a job.
        if (auflisten(path) && OptionAutoOperation) {
            batchJobController.starten(new ArrayList<>(List.of(new File(path))));
        }
    }

    /**
     * Lists again the files that the window held before a language change.
     */
    public void setTmpSaveFile(File tmpSaveFile) throws IOException {
        // One path per line, as written by sprachWechsel. The files are only listed, never
        // started.
        for (String zeile : Files.readAllLines(tmpSaveFile.toPath(), StandardCharsets.UTF_8)) {
            auflisten(zeile);
        }
    }

    /**
     * Ends the program, running batch tasks included.
     */
    public void close() {
        Platform.exit();
        // System.exit ends the JVM even while job threads are still alive.
        System.exit(0);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    /**
     * Also fills the Language menu with one item per language file.
     */
    public void setParent(MivoMex parent) {
        this.parent = parent;
        // The TreeSet sorts the language names, so the menu order does not depend on the map's
        // iteration order.
        for (final String lang : new TreeSet<>(parent.getSprachDateien().keySet())) {
            MenuItem item = new MenuItem(lang);
            item.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    try {
                        // An IOException during the reload is logged, and the window stays as it
                        // was.
                        sprachWechsel(lang);
                    } catch (IOException ex) {
                        Logger.getLogger(MivoMexController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            jMenuLanguage.getItems().add(item);
        }
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void setXsdFileName(String xsdFileName) {
        // Kept in the batch controller, which passes it to every job that starten creates.
        batchJobController.xsdFileName = xsdFileName;
    }

    public void setLangFile(String langFile) {
        this.langFile = langFile;
    }
}
