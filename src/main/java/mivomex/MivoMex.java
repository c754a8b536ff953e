/*
 * Starts the JavaFX application and checks its files before showing any window. start looks in the
 * working directory for language files named like MivoMex_xx.properties and picks the language
 * from a MivoMex.properties option file. It requires both a language file and the XML schema file;
 * if one is lacking, an error dialog is shown and the process exits with status 1. It then loads
 * mivomex/MivoMex.fxml with the chosen language bundle, hands stage, scene, schema name and
 * language file to the controller, and routes window close and file drops to it. resetFXML repeats
 * the load for another language inside the same scene.
 */
package mivomex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * The starting class
 */
public class MivoMex extends Application {

    /**
     * Set once in start; resetFXML reuses stage and scene, so a language change replaces only the
     * scene root.
     */
    private Stage stage;
    private Scene scene;
    /**
     * The working directory, not the jar location; all language, option and schema lookups are
     * relative to it.
     */
    private File jarPfad;
    /**
     * Two-letter language code mapped to the file name of its language file, for example "de" to
     * "MivoMex_de.properties".
     */
    private Map<String, String> sprachDateien;
    /**
     * Must exist in the working directory or start stops; only the name is passed on to the
     * controller.
     */
    String xsdFileName = "DWxmlSchema0.9.xsd";
    String langError
            = "No language files found.\n\n"
            + "Please encrypt the whole MivoMex.zip file.\n"
            + "Name of language files:\n"
            + "MivoMex_en.properties\n"
            + "MivoMex_de.properties\n...";
    String xsdError
            = "No XML schema file found.\n\n"
            + "Please encrypt the whole MivoMex.zip file.\n"
            + "Name of schema file:\n"
            + xsdFileName;
    /**
     * Reused for each startup error dialog.
     */
    Alert alert;

    @Override
    public void start(Stage primaryStage) throws Exception {
        stage = primaryStage;

        // error catching
        jarPfad = new File(System.getProperty("user.dir"));
        File[] listFiles;
        // Only the suffix is filtered here, so MivoMex.properties itself is listed too and is
        // dropped by the two-letter key test below.
        listFiles = jarPfad.listFiles((File dir, String name) -> name.toLowerCase().endsWith(".properties"));
        sprachDateien = new HashMap<>();
        for (File file : listFiles) {
            try {
                // Namen nach dem _ und vor dem . abschneiden MivoMex_de.properties
                String key = file.getName().substring(file.getName().indexOf("_") + 1, file.getName().indexOf("."));
                // The key is the text between the first underscore and the first dot:
                // MivoMex_de.properties gives substring(8, 10), which is de. MivoMex.properties
                // has no underscore, so indexOf returns -1, the start becomes 0 and the key is
                // MivoMex, whose length 7 rejects it. A name whose first dot comes before its
                // underscore makes substring throw, and the catch skips that file. A later file
                // with the same key overwrites the earlier entry.
                if (key.length() == 2) {
                    sprachDateien.put(key, file.getName());
                }
            } catch (Exception e) { // falscher File-Name
            }
        }
        // Reached when no file yields a two-letter key.
        if (sprachDateien.size() < 1) {
            alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("ERROR");
            alert.setHeaderText(null);
            alert.setContentText(langError);
            // The alert's window is reached through its dialog pane; adding the icon there gives
            // the dialog the application icon.
            Stage stageSearchAlert = (Stage) alert.getDialogPane().getScene().getWindow();
            // The dialog icon comes from the classpath resource bilder/MivoMex.png, not from
            // the working directory.
            stageSearchAlert.getIcons().add(new Image(getClass().getClassLoader().getResource("bilder/MivoMex.png").toString()));
            alert.showAndWait();
            // exit ends the JVM, so start never continues past a failed check.
            System.exit(1);
        }

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        URL fxmlURL = classLoader.getResource("mivomex/MivoMex.fxml");
        // Default when no option file exists.
        String lang = "en";
        boolean optionFileExists = true;
        // The working directory takes precedence. The user.home/MivoMex copy is used only when
        // no file is found here.
        File optionFile = new File(jarPfad + File.separator + "MivoMex.properties");
        if (!optionFile.exists()) { // MivoMex.properties kann auch im user.home liegen
            optionFile = new File(System.getProperty("user.home")
                    + File.separator
                    + "MivoMex"
                    + File.separator
                    + "MivoMex.properties");
            if (!optionFile.exists()) {
                optionFileExists = false;
            }
        }
        if (optionFileExists) {
            // The option file is read from disk by path as UTF-8. getString throws
            // MissingResourceException when the Language key is absent, and that exception leaves
            // start.
            Reader langFile = new InputStreamReader(new FileInputStream(optionFile), StandardCharsets.UTF_8);
            ResourceBundle languageBundle = new PropertyResourceBundle(langFile);
            langFile.close();
            lang = languageBundle.getString("Language");
        }
        // testen, ob die Sprachdatei überhaupt vorhanden ist
        File testFile = new File(jarPfad + File.separator + sprachDateien.get(lang));
        // Without the chosen language file, "en" is used; without that either, startup stops.
        if (!testFile.exists()) {
            // For example, with Language=fr and no MivoMex_fr.properties, get returns null, the
            // path ends in the text null and normally does not exist, so the en file is tried.
            testFile = new File(jarPfad + File.separator + sprachDateien.get("en"));
            if (!testFile.exists()) {
                alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("ERROR");
                alert.setHeaderText(null);
                alert.setContentText(langError);
                Stage stageSearchAlert = (Stage) alert.getDialogPane().getScene().getWindow();
                stageSearchAlert.getIcons().add(new Image(getClass().getClassLoader().getResource("bilder/MivoMex.png").toString()));
                alert.showAndWait();
                System.exit(1);
            } else {
                // lang must be reset here because the bundle path below is built from it.
                lang = "en";
            }
        }

        // error catching
        testFile = new File(jarPfad + File.separator + xsdFileName);
        // Only existence in the working directory is checked; the schema is not parsed here.
        if (!testFile.exists()) {
            alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("ERROR");
            alert.setHeaderText(null);
            alert.setContentText(xsdError);
            Stage stageSearchAlert = (Stage) alert.getDialogPane().getScene().getWindow();
            stageSearchAlert.getIcons().add(new Image(getClass().getClassLoader().getResource("bilder/MivoMex.png").toString()));
            alert.showAndWait();
            System.exit(1);
        }

        // UTF_8
        String langFileName = jarPfad + File.separator + sprachDateien.get(lang);
        // The same path is handed to the controller by setLangFile, and the bundle fills the
        // %-keys of the FXML during load.
        Reader langFile = new InputStreamReader(new FileInputStream(langFileName), StandardCharsets.UTF_8);
        ResourceBundle bundle = new PropertyResourceBundle(langFile);
        langFile.close();
        FXMLLoader loader = new FXMLLoader(fxmlURL, bundle);
        Parent root = loader.load();
        // The controller is created by load, so it can only be fetched afterwards.
        final MivoMexController controller = loader.getController();
        controller.setStage(stage);
        controller.setXsdFileName(xsdFileName);

        // Closing Window because of "X"
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // A close request from the window's close button is passed to the controller's
                // close.
                controller.close();
            }
        });

        scene = new Scene(root);
        // mivomex.css is looked up relative to this class's package.
        scene.getStylesheets().add(this.getClass().getResource("mivomex.css").toExternalForm());
        controller.setScene(scene);
        controller.setParent(this);
        controller.setClassLoader(classLoader);
        controller.setLangFile(langFileName);

        // DragDrop
        scene.setOnDragOver(new EventHandler<DragEvent>() {

            @Override
            public void handle(DragEvent event
            ) {
                /* data is dragged over the target */
                Dragboard db = event.getDragboard();
                if (db.hasFiles()) {
                    // Copy is accepted only while the dragboard holds files; without an accepted
                    // transfer mode the drop handler below is not invoked.
                    event.acceptTransferModes(TransferMode.COPY);
                } else {
                    event.consume();
                }
            }
        });

        scene.setOnDragDropped(new EventHandler<DragEvent>() {

            @Override
            public void handle(DragEvent event
            ) {
                /* data dropped */
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasFiles()) {
                    success = true;
                    // Each dropped file is passed on separately by absolute path, in dragboard
                    // order.
                    for (File file : db.getFiles()) {
                        controller.DragAndDrop(file.getAbsolutePath());
                    }
                }
                /* let the source know whether the files were successfully 
                 * transferred and used */
                event.setDropCompleted(success);

                event.consume();
            }
        });
        stage.setScene(scene);
        // The window icon is read as a stream from the context class loader, unlike the dialog
        // icons, which use this class's loader and a URL.
        stage.getIcons().add(new Image(classLoader.getResourceAsStream("bilder/MivoMex.png")));
        stage.setTitle("MivoMex");
        stage.show();
    }

    /**
     * Rebuilds the main view for another language without a new window: the FXML is loaded again
     * with the bundle for lang, becomes the root of the existing scene, and the new controller
     * gets the same setters as in start plus tmpSaveFile. lang must be a key of getSprachDateien,
     * else the path ends in null and the FileInputStream fails.
     */
    public void resetFXML(String lang, File tmpSaveFile) {
        ClassLoader classLoader;
        URL fxmlURL;
        try {
            classLoader = Thread.currentThread().getContextClassLoader();
            fxmlURL = classLoader.getResource("mivomex/MivoMex.fxml");

            // UTF_8
            String langFileName = jarPfad + File.separator + sprachDateien.get(lang);
            Reader langFile = new InputStreamReader(new FileInputStream(langFileName), StandardCharsets.UTF_8);
            ResourceBundle bundle = new PropertyResourceBundle(langFile);
            langFile.close();
            FXMLLoader loader = new FXMLLoader(fxmlURL, bundle);
            // The root is swapped only after load succeeds, so an IOException before this point
            // leaves the current view in place.
            scene.setRoot(loader.load());
            final MivoMexController controller = loader.getController();
            controller.setParent(this);
            controller.setScene(scene);
            controller.setStage(stage);
            controller.setClassLoader(classLoader);
            controller.setXsdFileName(xsdFileName);
            controller.setLangFile(langFileName);
            controller.setTmpSaveFile(tmpSaveFile);

            // The handlers are set again because those from start call the old controller.
            scene.setOnDragOver(new EventHandler<DragEvent>() {

                @Override
                public void handle(DragEvent event
                ) {
                    /* data is dragged over the target */
                    Dragboard db = event.getDragboard();
                    if (db.hasFiles()) {
                        event.acceptTransferModes(TransferMode.COPY);
                    } else {
                        event.consume();
                    }
                }
            });

            scene.setOnDragDropped(new EventHandler<DragEvent>() {

                @Override
                public void handle(DragEvent event
                ) {
                    /* data dropped */
                    Dragboard db = event.getDragboard();
                    boolean success = false;
                    if (db.hasFiles()) {
                        success = true;
                        for (File file : db.getFiles()) {
                            controller.DragAndDrop(file.getAbsolutePath());
                        }
                    }
                    /* let the source know whether the files were successfully 
                     * transferred and used */
                    event.setDropCompleted(success);

                    event.consume();
                }
            });
        } catch (IOException ex) {
            // Failures are only logged; the caller gets no signal.
            Logger.getLogger(MivoMex.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the field itself, so changes made by a caller alter the map that resetFXML uses.
     */
    public Map<String, String> getSprachDateien() {
        return sprachDateien;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        launch(args);
    }

}
