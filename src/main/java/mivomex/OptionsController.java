/*
 * Backs the options dialog, which shows and edits option fields held directly on a
 * MivoMexController. setParent must be called after the FXML is loaded, since it fills the
 * controls from the parent's OptionLanguage, OptionDefaultView, OptionCheckForUpdates and
 * OptionAutoOperation. Saving copies changed values back and writes and applies the options only
 * when at least one changed; both buttons close the stage.
 */
package mivomex;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * FXML Controller class for Options.fxml
 */
public class OptionsController implements Initializable {

    Stage stage;
    MivoMexController parent; // damit ich auf das Parent zugreifen kann

    @FXML
    private CheckBox jCheckBoxUpdates;
    @FXML
    private RadioButton jRadioButtonTextView;
    @FXML
    private RadioButton jRadioButtonTableView;
    @FXML
    private TextField jTextFieldLanguage;
    @FXML
    private CheckBox jCheckBoxAutoOptions;

    public void setParent(MivoMexController parent) {
        this.parent = parent;
        initGUI();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Any view other than TableView selects the text view; check boxes are only ever ticked here,
     * never cleared.
     */
    private void initGUI() {
        jTextFieldLanguage.setText(parent.OptionLanguage);

        if (parent.OptionDefaultView.equals("TableView")) {
            jRadioButtonTableView.setSelected(true);
        } else {
            jRadioButtonTextView.setSelected(true);
        }

        if (parent.OptionCheckForUpdates) {
            jCheckBoxUpdates.setSelected(true);
        }

        if (parent.OptionAutoOperation) {
            jCheckBoxAutoOptions.setSelected(true);
        }

    }

    @FXML
    private void jButtonOptionsSaveOnAction(ActionEvent event) throws ClassNotFoundException, InstantiationException {
        // Becomes true as soon as any option differs from the parent's current value.
        boolean aenderung = false;

        // Radiobutton für die Standardansicht
        if (jRadioButtonTableView.isSelected()
                && (jRadioButtonTableView.isSelected() != parent.OptionDefaultView.equals("TableView"))) {
            // Entered only when the table radio is selected and the stored view is not already
            // TableView, since the test is then true != equals; with TableView stored and
            // unchanged, no change is recorded.
            aenderung = true;
            parent.OptionDefaultView = "TableView";
        } else if (jRadioButtonTextView.isSelected()
                && (jRadioButtonTextView.isSelected() != parent.OptionDefaultView.equals("TextView"))) {
            aenderung = true;
            parent.OptionDefaultView = "TextView";
        }

        // Checkbox, ob nach Updates gesucht werden soll
        if (jCheckBoxUpdates.isSelected() != parent.OptionCheckForUpdates) {
            aenderung = true;
            parent.OptionCheckForUpdates = jCheckBoxUpdates.isSelected();
        }

        // Checkbox für automatische Operationen
        if (jCheckBoxAutoOptions.isSelected() != parent.OptionAutoOperation) {
            aenderung = true;
            parent.OptionAutoOperation = jCheckBoxAutoOptions.isSelected();
        }

        // Neither call happens when nothing changed, so saving without edits leaves the stored
        // options untouched.
        if (aenderung) {
            parent.OptionsWrite(); // Optionen abspeichern
            parent.OptionsSet(); // Optionen setzen
        }
        // stage must have been set through setStage before a button is pressed, otherwise close
        // fails on null.
        stage.close();
    }

    @FXML
    private void jButtonOptionsCancelOnAction(ActionEvent event) throws ClassNotFoundException, InstantiationException {
        stage.close();
    }
}
