/*
 * Drives the login window: it starts a browser-based OAuth2 login on a background Task and turns
 * its result into either the success action or a status message. setAppModel and setConnection
 * must be called before a login starts, and setSuccessAction before a login can succeed.
 * loginWithOAuth2 is reached by a button click through handleLogin or by handleAutoLogin, and
 * cancelLogin cancels the running task. continueOffline skips the login and counts offline uses,
 * which setAppModel later checks to disable that button. handleResolve clears the stored token and
 * threshold, flags a restart and requests the window to close. The authenticator is created once
 * and reused by every later attempt.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.exception.BetaAccessDeniedException;
import com.pelviria.roastingintelligence.exception.LoginTimeoutException;
import com.pelviria.roastingintelligence.exception.TokenRefreshException;
import com.pelviria.roastingintelligence.remote.impl.OAuth2Connection;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.PermissionNotificationController;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.OnceRunnable;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;

import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.ProcessingException;

import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.User;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.girod.javafx.svgimage.SVGImage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.pelviria.roastingintelligence.util.Messages.m_;

public class LoginWindowController implements Initializable {

    /**
     * Filled in by failed(): {0} takes the current user name and {1} the link target.
     */
    private static final String ACCESS_DENIED_MESSAGE =
            "Access denied: The user {0} is not registered in any ongoing beta program. To collaborate on new machine connections, join our <a href=\"{1}\">RMM Beta Program</a>.";

    private static final String STYLE_MESSAGE = "info-message";

    private static final String STYLE_MESSAGE_WARNING = "info-message--warning";

    private static final String STYLE_MESSAGE_ERROR = "info-message--error";

    private static final SVGImage ICON_INFO = Icon.INFO.load("icon--info");

    private static final SVGImage ICON_WARNING = Icon.WARNING.load("icon--warning");

    private static final SVGImage ICON_ERROR = Icon.ERROR.load("icon--error");

    /**
     * Milliseconds in one day, used for the 30-day offline limit and the default threshold date.
     */
    private static final long DAY = 86400000L;

    @FXML
    private ResourceBundle resources;

    @FXML
    private GridPane oAuth2LoginPanel;

    @FXML
    private Label oAuth2loginInfoLabel;

    @FXML
    private MessageBox statusLabel;

    @FXML
    private Label statusSpacer;

    @FXML
    private Button resolveButton;

    @FXML
    private CheckBox rememberMeCheckbox;

    @FXML
    private Button continueOAuth2OfflineButton;

    @FXML
    private Button loginOAuth2Button;

    @FXML
    private Button cancelOAuth2Button;

    @FXML
    private ButtonBar buttonBar;

    private final Logger logger = LoggerFactory.getLogger(LoginWindowController.class);

    private AppModel appModel;

    private CsarConnection connection;

    private OAuth2Connection oAuth2Authenticator;

    private Runnable successAction;

    private Task<Void> loginTask;

    private boolean autoLogin;

    /**
     * Taken from the model in setAppModel, defaulting to 30 days from now, and written back to the
     * model at the start of each login attempt.
     */
    private Date thresholdDate = null;

    /**
     * Counts only failures that did not already show the resolve button, because the increment in
     * failed() is skipped when showResolveButton is true.
     */
    private int loginAttempts = 0;

    public void initialize(URL location, ResourceBundle resources) {
        // The message box is hidden whenever its text is null, empty or whitespace.
        statusLabel.visibleProperty().bind(Bindings.createBooleanBinding(() -> StringUtils.isNotBlank(statusLabel.getText()), statusLabel.textProperty()));
        // The binding observes the style class list, so clear/add in resetLogin switches the icon.
        // Error wins over warning, and anything else shows the info icon.
        statusLabel.graphicProperty().bind(Bindings.createObjectBinding(() -> {
            if (statusLabel.getStyleClass().contains(STYLE_MESSAGE_ERROR))
                return ICON_ERROR;
            else if (statusLabel.getStyleClass().contains(STYLE_MESSAGE_WARNING))
                return ICON_WARNING;
            else return ICON_INFO;
        }, statusLabel.getStyleClass()));
        JavaFxUtil.setDefaultLineSpacing(oAuth2LoginPanel);

        // Deferred to a later FX pulse, so an appModel set right after loading can already be
        // seen. The version falls back to an empty string if the model or its version is missing.
        Platform.runLater(() -> {
            final String version = (appModel != null && appModel.getVersion() != null ? appModel.getVersion().toString() : "");

            oAuth2loginInfoLabel.setMaxWidth(buttonBar.getWidth() + 20.0d);
            oAuth2loginInfoLabel.setText(Messages.m_("The login to Roasting Intelligence {0} is performed through the browser via the Pelviria web platform.", version));
            // A second deferral resizes the window after the new label text has been applied.
            Platform.runLater(() -> oAuth2LoginPanel.getScene().getWindow().sizeToScene());
        });
    }

    public void setAppModel(AppModel appModel) {
        this.appModel = appModel;
        rememberMeCheckbox.setSelected(appModel.isRememberMe());
        // Offline use is blocked when no token is stored, when the last online login recorded in
        // the score is more than 30 days old, or after 90 offline continuations. A successful
        // login resets the score and count.
        if (!appModel.isTokenSet() || System.currentTimeMillis() - appModel.getScore() > 30 * DAY || appModel.getCount() >= 90) {
            continueOAuth2OfflineButton.setDisable(true);
        }
        thresholdDate = appModel.getLoginThresholdDate();
        if (thresholdDate == null) thresholdDate = new Date(System.currentTimeMillis() + 30 * DAY);
    }

    public void setConnection(CsarConnection connection) {
        this.connection = connection;
    }

    /**
     * Both the task's success path and continueOffline end in continueLogin, so the wrapper keeps
     * a second trigger from running the action again.
     */
    public void setSuccessAction(Runnable successAction) {
        // Make sure the success action runs only once
        this.successAction = new OnceRunnable(successAction);
    }

    /**
     * While waiting, only Cancel is usable; otherwise Cancel is disabled and Login and the
     * checkbox are enabled.
     */
    private void setButtonsToWaitingForLogin(boolean waitingForLogin) {
        rememberMeCheckbox.setDisable(waitingForLogin);
        loginOAuth2Button.setDisable(waitingForLogin);
        cancelOAuth2Button.setDisable(!waitingForLogin);
    }

    /**
     * Clears autoLogin so a later manual attempt is not padded to two seconds. It replaces all
     * style classes so the icon binding picks up the new severity, then resizes the window to fit
     * the message.
     */
    private void resetLogin(String message, String styleClass) {
        autoLogin = false;
        statusLabel.setText(message);
        statusLabel.getStyleClass().clear();
        statusLabel.getStyleClass().add(STYLE_MESSAGE);
        statusLabel.getStyleClass().add(styleClass);
        setButtonsToWaitingForLogin(false);
        statusLabel.getScene().getWindow().sizeToScene();
    }

    /**
     * Must run on the FX thread because it changes controls before handing the blocking work to a
     * background thread.
     */
    protected void loginWithOAuth2() {
        appModel.setLoginThresholdDate(thresholdDate);
        statusLabel.getStyleClass().clear();
        statusLabel.getStyleClass().add(STYLE_MESSAGE);
        setButtonsToWaitingForLogin(true);
        statusLabel.setText(Messages.m_("Logging in ..."));
        statusLabel.getScene().getWindow().sizeToScene();
        resolveButton.setVisible(false);
        loginTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                long start = NanoTime.currentTimeMillis();
                // The refresh token stored in the model is used only when the authenticator is
                // first created. The connection is wired to that same authenticator exactly once.
                if (oAuth2Authenticator == null) {
                    oAuth2Authenticator = new OAuth2Connection(appModel.getRefreshToken());
                    connection.init(oAuth2Authenticator);
                }
                // Each attempt re-initialises the authenticator with the current URI and a
                // callback that stores every new refresh token in the model.
                oAuth2Authenticator.init(appModel.getUri(), t -> appModel.setRefreshToken(t));
                // The status update is posted to the FX thread and skipped if the user has already
                // cancelled, so the cancel message is not overwritten.
                Platform.runLater(() -> {
                    if (!loginTask.isCancelled()) {
                        statusLabel.setText(Messages.m_("Waiting for login at {0} ...", oAuth2Authenticator.getUri()));
                        statusLabel.getScene().getWindow().sizeToScene();
                    }
                });
                connection.open();
                // Once the connection is open, the score records this online login and the offline
                // counter restarts at zero.
                appModel.setScore(System.currentTimeMillis());
                appModel.setCount(0L);
                // A failed group update closes the connection and throws a generic failure. A user
                // without any permission gets an IllegalStateException, whose message failed()
                // shows verbatim.
                if (PermissionNotificationController.updateGroupsMembers(appModel, connection)) {
                    if (!PermissionNotificationController.isAnyRiPermissionGranted(appModel)) {
                        connection.close();
                        throw new IllegalStateException(m_("User does not have permission to use Roasting Intelligence."));
                    }
                } else {
                    connection.close();
                    throw new Exception(m_("Login failed"));
                }
                User user = connection.getCurrentUser();
                appModel.setUserName(user.getUsername());
                appModel.setUser(user.getFullName());
                connection.log();
                // Use at least 2 seconds for auto-login
                long duration = NanoTime.currentTimeMillis() - start;
                // Example: if the work took 500 ms, the thread sleeps another 1500 ms.
                if (autoLogin && duration < 2000)
                    Thread.sleep(2000 - duration);
                return null;
            }

            @Override
            protected void succeeded() {
                // The remember-me choice is saved only after a successful login.
                appModel.setRememberMe(rememberMeCheckbox.isSelected());
                continueLogin();
            }

            @Override
            protected void failed() {
                boolean showResolveButton = false;
                Throwable ex = getException();
                if (ex != null) {
                    logger.error("Error logging in!", ex);
                    Throwable cause = ex;
                    // Only one wrapping level is removed, and only for these two exception types.
                    // The branches below are tried in order and the first match wins.
                    if (ex instanceof ExecutionException || ex instanceof ProcessingException) {
                        cause = ex.getCause();
                    }
                    if (cause instanceof LoginTimeoutException) {
                        resetLogin(m_("Authentication failed!") + "\n" + m_("Timeout waiting for browser login."),
                                STYLE_MESSAGE_ERROR);
                        showResolveButton = true;
                    }
                    else if (cause instanceof NotAuthorizedException) {
                        resetLogin(m_("Authentication failed!") + "\n" + m_("Hint: Credentials are the same as for the Pelviria web platform."),
                                STYLE_MESSAGE_ERROR);
                        continueOAuth2OfflineButton.setDisable(true);
                        showResolveButton = true;
                    }
                    else if (cause instanceof BetaAccessDeniedException) {
                        resetLogin(m_(ACCESS_DENIED_MESSAGE, appModel.getUserName(), "https://www.vendor.example/products/roast/rmm-sign-up/"),
                                STYLE_MESSAGE_ERROR);
                        continueOAuth2OfflineButton.setDisable(true);
                    }
                    else if (cause instanceof IllegalStateException) {
                        resetLogin(cause.getMessage(), STYLE_MESSAGE_ERROR);
                        continueOAuth2OfflineButton.setDisable(true);
                    }
                    else if (ex instanceof TokenRefreshException) {
                        resetLogin(m_("Your session has expired or is invalid!\nPlease log in again to restore connectivity."),
                                STYLE_MESSAGE_ERROR);
                        showResolveButton = true;
                    }
                    else {
                        // Any other error shows the target URI plus the outer exception's message
                        // on a second line.
                        resetLogin(String.format("%s%n%s", m_("Error connecting to {0}!", appModel.getUri()), ex.getMessage()), STYLE_MESSAGE_ERROR);
                    }
                } else {
                    resetLogin(m_("Login failed"), STYLE_MESSAGE_ERROR);
                }
                // Example: three generic connection errors in a row show the button on the third
                // failure, because the counter reaches 3.
                if (showResolveButton || ++loginAttempts >= 3) {
                    resolveButton.setVisible(true);
                    Platform.runLater(oAuth2LoginPanel::layout);
                }
                if (oAuth2Authenticator != null) {
                    // Cancel on a background thread
                    PlatformScheduler.executeBackgroundTask(oAuth2Authenticator::cancel);
                }
            }

            @Override
            protected void cancelled() {
                if (oAuth2Authenticator != null) {
                    // Cancel on a background thread
                    PlatformScheduler.executeBackgroundTask(oAuth2Authenticator::cancel);
                }
                resetLogin(m_("Login cancelled by the user"), STYLE_MESSAGE_WARNING);
            }

            // Runs after success, failure or cancellation and brings the login window back in
            // front.
            @Override
            protected void done() {
                Platform.runLater(((Stage) oAuth2LoginPanel.getScene().getWindow())::toFront);
            }
        };
        PlatformScheduler.executeBackgroundTask(loginTask);
    }

    /**
     * The success action always runs later on the FX thread, whether this is called from the task
     * callback or from a button handler.
     */
    private synchronized void continueLogin() {
        Platform.runLater(successAction);
    }

    @FXML
    protected void handleLogin(ActionEvent event) {
        loginWithOAuth2();
    }

    /**
     * Relies on loginTask having been created by loginWithOAuth2. The Cancel button is enabled
     * only while a login is in progress.
     */
    @FXML
    protected void cancelLogin(ActionEvent event) {
        loginTask.cancel();
    }

    public void handleAutoLogin() {
        // Set before the task starts so that its call() pads the login to at least two seconds.
        autoLogin = true;
        loginWithOAuth2();
    }

    @FXML
    public void continueOffline(ActionEvent event) {
        // Each offline continuation is counted; once the count reaches 90, setAppModel disables
        // this button on the next login window.
        appModel.setCount(appModel.getCount() + 1L);
        continueLogin();
    }

    /**
     * Clears the stored token and threshold so the next start begins a fresh login, flags a
     * restart, and fires a close request so the window's close handlers run as if the user had
     * closed it.
     */
    @FXML
    public void handleResolve() {
        appModel.setRefreshToken(null);
        appModel.setLoginThresholdDate(null);
        appModel.setRestartRequired(true);
        Window window = oAuth2LoginPanel.getScene().getWindow();
        window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
    }
}
