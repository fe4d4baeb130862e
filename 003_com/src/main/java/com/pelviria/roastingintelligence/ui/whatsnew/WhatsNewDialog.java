package com.pelviria.roastingintelligence.ui.whatsnew;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.skin.NoTitlePopOverSkin;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Skin;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.apache.commons.lang3.SystemUtils;
import org.controlsfx.control.PopOver;
import org.controlsfx.control.action.ActionUtils;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog class for showing pages with "What's new" newsflashes.
 * Pages are navigated with previous/next buttons and the dialog is closed with an additional
 * "Close" button. This dialog is detachable.
 * 
 */
public final class WhatsNewDialog extends PopOver {

    /**
     * stylesheet for this dialog
     */
    public static final String WHATSNEW_STYLE_SHEET = WhatsNewDialog.class.getResource(SystemUtils.IS_OS_MAC_OSX ? "whatsnewdialog-mac.css" : "whatsnewdialog.css").toExternalForm();

    private final Logger logger = LoggerFactory.getLogger(WhatsNewDialog.class);
    private final WhatsNewPane contentPane = new WhatsNewPane();
    private final boolean centered;
    private final IntSupplier lastSeenPageIdentifierGetter;
    private final IntConsumer lastSeenPageIdentifierSetter;
    /**
     * TreeMap keeps pages sorted by identifier, so pagesList and the page order shown follow
     * ascending identifiers; a page with a duplicate identifier replaces the earlier one.
     */
    private final Map<Integer, WhatsNewPage> pages = new TreeMap<>();
    private final VeilSupport veilSupport = new VeilSupport(false);
    /**
     * Snapshot of the pages taken in showAt; pages added after showing are not navigable until
     * showAt runs again.
     */
    private List<WhatsNewPage> pagesList = List.of();
    /**
     * Records whether the "got it" checkbox started checked, so closing with it unchecked only
     * resets the stored value when the user actually unchecked it.
     */
    private boolean wasGotItCheckboxChecked = false;

    /**
     * Builder method for a "What's new" dialog without storing the last seen page
     * 
     * @return a new dialog builder instance without support for "lastSeen/READ" operations.
     */
    public static Builder builder() {
        return new Builder(null, null);
    }

    /**
     * Builder method for a "What's new" dialog that stores the last seen page
     * 
     * @param lastSeenPageGetter
     *            Getter for the last seen page identifier; if unable to retrieve last seen identifier, return a negative value.
     * @param lastSeenPageSetter
     *            Setter for the last seen page identifier; if the value is set to -1, then the user has not marked any
     *            page read.
     * @return a new dialog builder.
     */
    public static Builder builder(IntSupplier lastSeenPageGetter, IntConsumer lastSeenPageSetter) {
        return new Builder(lastSeenPageGetter, lastSeenPageSetter);
    }

    /**
     * Creates a new What's new dialog using the specified {@link Builder}
     * 
     * @param builder
     *            The builder to create the dialog with
     */
    private WhatsNewDialog(Builder builder) {
        centered = builder.centered;
        lastSeenPageIdentifierGetter = builder.lastSeenPageIdentifierGetter;
        lastSeenPageIdentifierSetter = builder.lastSeenPageIdentifierSetter;
        
        setCloseButtonEnabled(false);
        setCornerRadius(builder.cornerRadius);
        setDetachable(true);      
        setHeaderAlwaysVisible(true);

        getRoot().getStylesheets().add(JavaFxController.STYLE_SHEET);
        getRoot().getStylesheets().add(WHATSNEW_STYLE_SHEET);

        // init sets the title and, when a pages package is set, scans it for pages; further
        // pages can be added through addPage or lookupPages.
        init(builder.title, builder.pagesPackage);
    }

    /**
     * Adds a page to this dialog.
     * 
     * @param page
     *            The page to add
     * @return this instance for fluent API usage
     */
    public WhatsNewDialog addPage(WhatsNewPage page) {
        if (page != null) {
            // Keyed by identifier, so adding the same page twice keeps one entry.
            pages.put(page.identifier(), page);
        }
        return this;
    }

    /**
     * Centers the dialog at its owner, i.e. the window containing {@link #getOwnerNode()}. Should be called after
     * showing the stage because the actual width can only be determined when the dialog is shown.
     */
    public void centerAtOwner() {
        Node owner = getOwnerNode();
        Window window = owner.getScene().getWindow();
        double centerX = window.getX() + window.getWidth() / 2.0;
        double centerY = window.getY() + window.getHeight() / 2.0;

        // Relies on the skin node already being laid out; before the dialog is shown its bounds
        // may be zero and the anchor lands on the window center.
        setAnchorX(centerX - getSkin().getNode().getBoundsInParent().getWidth() / 2.0);
        setAnchorY(centerY - getSkin().getNode().getBoundsInParent().getHeight() / 2.0);
    }

    /**
     * Retrieves the page identifier of the last page that this dialog also knows about or -1 if there is no page.
     * 
     * @return The maximum identifier of the pages known so far or -1 if there is no page to show.
     */
    public int lastPageIdentifier() {
        // Example: pages with identifiers 6, 9 and 21 give 21; no pages give -1.
        return pages.values().stream().mapToInt(p -> p.identifier()).max().orElse(-1);
    }

    /**
     * Looks up whatsnew pages by using java service provider interface and adds them to this dialog.
     * 
     * @return this dialog for fluent API use
     */
    public WhatsNewDialog lookupPages() {
        ServiceLoader.load(WhatsNewPage.class).stream().map(ServiceLoader.Provider::get).filter(p -> !p.disabled()).forEach(this::addPage);
        return this;
    }

    /**
     * Use classpath scanning to find WhatsNewPage implementations. The page implementations should have a public
     * no-arg constructor but can be otherwise customized. This method will gracefully handle any errors when initializing
     * the page implementations by logging a warning and continuing with the next. Abstract classes and
     * interfaces will be ignored.
     * 
     * @param packageName
     *            Package root name for the scan, e.g. "com.myproduct.whatsnew.pages"
     * @return this dialog to be used for fluent APIs.
     */
    public WhatsNewDialog lookupPages(String packageName) {
        try (ScanResult scanResult = new ClassGraph().enableClassInfo().acceptPackages(packageName).scan()) {
            for (ClassInfo classInfo : scanResult.getClassesImplementing(WhatsNewPage.class)) {
                if (classInfo.isAbstract()) {
                    continue;
                }
                try {
                    // Needs a public no-arg constructor; any other checked failure is logged and
                    // the scan continues with the next class.
                    WhatsNewPage page = (WhatsNewPage)classInfo.loadClass().getDeclaredConstructor().newInstance();
                    if (!page.disabled()) {
                        addPage(page);
                    }
                } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
                    logger.warn("Unable to add page of type: {}", classInfo.getSimpleName(), ex);
                }
            }
        }
        return this;
    }

    /**
     * Shows this dialog at the given owner, centered if configured so
     * 
     * @param owner
     *            The dialog's owner
     * @return this instance for fluent API usage
     */
    public WhatsNewDialog showAt(Node owner) {
        veilSupport.installHandler(this);
        // Installed before the empty check, so the veil is set up even when the dialog shows no
        // page.
        veilSupport.setVeiledScene(owner, false);
        // dialog doesn't make sense if there are no pages....
        pagesList = pages.values().stream().collect(Collectors.toList());

        if (!pagesList.isEmpty()) {
            // figure out what the first page should be and check the handle-once/"thanks" checkbox
            boolean setterExists = lastSeenPageIdentifierSetter != null;
            boolean getterExists = lastSeenPageIdentifierGetter != null;
            int lastSeenPageId = getterExists ? lastSeenPageIdentifierGetter.getAsInt() : -1;

            // Starts at the first page newer than the last seen one. Example: ids 6, 9, 20, 21
            // with last seen 9 give index 1 + 1 = 2, the page with id 20. Last seen negative or
            // already at the newest page starts at index 0.
            int firstPageIndex = lastSeenPageId >= 0 && lastSeenPageId < lastPageIdentifier() ? IntStream.range(0, pagesList.size()).filter(i -> pagesList.get(i).identifier() <= lastSeenPageId).max().orElse(-1) + 1 : 0;
            // The checkbox starts checked only when storage is available and every page was
            // already seen.
            wasGotItCheckboxChecked = setterExists && getterExists && lastSeenPageId == lastPageIdentifier();

            showPage(firstPageIndex);
        }
        // The dialog always opens detached, independent of the owner's position.
        setDetached(true);
        performShow(owner);
        return this;
    }

    /**
     * Shows this dialog at the root Node of the given Scene
     * 
     * @param scene
     *            The scene to be used
     * @return this instance for fluent API usage
     */
    public WhatsNewDialog showAt(Scene scene) {
        return showAt(scene.getRoot());
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new NoTitlePopOverSkin(this);
    }

    /**
     * Initializes the dialog and its content pane
     * 
     * @param title
     *            The title to show in the dialog
     */
    private void init(String title, String pagesPackage) {
        contentPane.getTitleLabel().setText(title);
        if (pagesPackage != null) {
            lookupPages(pagesPackage);
        }

        contentPane.getCloseButton().setOnAction(event -> {
            // Hidden first; the stored value is then written from the checkbox state at close
            // time.
            hide();
            boolean canBeSaved = lastSeenPageIdentifierSetter != null;
            boolean checked = contentPane.getGotitCheckbox().isSelected();
            if (canBeSaved) {
                if (checked) {
                    // Checking the box marks all pages read by storing the highest identifier, not
                    // the current page's.
                    lastSeenPageIdentifierSetter.accept(lastPageIdentifier());
                } else {
                    // only forget if checkbox was checked initially. Otherwise, do nothing.
                    if (wasGotItCheckboxChecked) {
                        // Resets to -1 so the next showAt starts from the first page again.
                        lastSeenPageIdentifierSetter.accept(-1); // forget the last seen page
                    }
                }
            }
        });

        JavaFxUtil.setDefaultLineSpacing(contentPane);
        setContentNode(contentPane);
    }

    private void performShow(Node owner) {
        // localToScreen returns null while the owner has no window on screen; showing then would
        // fail, so the call retries on the next FX pulse until it is.
        if (owner.localToScreen(owner.getBoundsInLocal()) != null) {
            show(owner, 0);
            if (centered) {
                centerAtOwner();
            }
        } else {
            // The owner is not on screen yet, so try again later.
            Platform.runLater(() -> performShow(owner));
        }
    }

    /**
     * Shows the page with given index
     * 
     * @param pageIndex
     *            The index to show
     */
    private void showPage(int pageIndex) {
        final WhatsNewPage page = pagesList.get(pageIndex);

        BorderPane imageContainer = contentPane.getImageContainer();
        if (!imageContainer.getChildren().isEmpty()) {
            // Removes the previous page's image so images from earlier pages never pile up.
            imageContainer.getChildren().clear();
        }
        URL imageUrl = page.image();
        imageContainer.setVisible(imageUrl != null);
        if (imageUrl != null) {
            // SVG files are recognized by extension only and go through the SVG loader; all other
            // formats use JavaFX Image.
            if (imageUrl.getPath().toLowerCase().endsWith(".svg")) {
                imageContainer.setCenter(JavaFxUtil.loadSvg(imageUrl).scaleTo(500d));
            } else {
                Image image = new Image(imageUrl.toExternalForm());
                ImageView view = new ImageView(image);
                // Width is fixed at 500 with the aspect ratio kept, matching the 500 used for
                // SVGs.
                view.setFitWidth(500);
                view.setPreserveRatio(true);
                view.setSmooth(true);
                view.setCache(true);
                imageContainer.setCenter(view);
            }
        }
        contentPane.getBannerTitle().setText(page.title());
        contentPane.getBannerStatus().setVisible(page.needsAttention());
        contentPane.getContentFlow().getChildren().clear();
        contentPane.getContentFlow().getChildren().addAll(page.contentNodes());
        // The button bar appears when there is more than one page to navigate or the page offers
        // an action.
        boolean showButtons = pagesList.size() > 1 || page.action() != null;
        contentPane.getButtonsContainer().setVisible(showButtons);
        contentPane.getActionButton().setVisible(page.action() != null);
        contentPane.getNotificationContainer().setVisible(pagesList.size() > 1);
        if (page.action() != null) {
            // The old action binding is removed first so the button never keeps properties from a
            // previous page's action.
            ActionUtils.unconfigureButton(contentPane.getActionButton());
            ActionUtils.configureButton(page.action(), contentPane.getActionButton());
        }
        if (pagesList.size() > 1) {
            contentPane.getNotificationLabel().setText(Messages.m_("Notification {0,number,#0} of {1,number,#0}", pageIndex + 1, pagesList.size()));
            contentPane.getPreviousButton().setOnAction(ev -> {
                // Navigation wraps: previous from the first page goes to the last, next from the
                // last goes to the first.
                showPage(pageIndex == 0 ? pagesList.size() - 1 : pageIndex - 1);
            });
            contentPane.getNextButton().setOnAction(ev -> {
                showPage(pageIndex >= pagesList.size() - 1 ? 0 : pageIndex + 1);
            });
        }

        boolean canBeSaved = lastSeenPageIdentifierSetter != null && lastSeenPageIdentifierGetter != null;
        // Re-read for each page, because viewing the newest page below may change the stored
        // value.
        boolean checked = canBeSaved && lastSeenPageIdentifierGetter.getAsInt() == lastPageIdentifier();
        contentPane.getGotitCheckbox().setSelected(checked);
        contentPane.getGotitCheckbox().setDisable(!canBeSaved);
        if (canBeSaved) {
            // The stored value only increases here, so going back to older pages never lowers it.
            if (page.identifier() > lastSeenPageIdentifierGetter.getAsInt()) {
                lastSeenPageIdentifierSetter.accept(page.identifier());
            }
        }
        JavaFxUtil.setDefaultLineSpacing(contentPane);
    }

    /**
     * What's new dialog builder
     * 
     */
    public static class Builder {
        private final IntSupplier lastSeenPageIdentifierGetter;
        private final IntConsumer lastSeenPageIdentifierSetter;
        private double cornerRadius = 11;
        private boolean centered = true;
        private String pagesPackage = null;
        private String title = Messages.m_("What's new?");
        

        /**
         * Creates a new Builder
         * 
         * @param lastSeenPageIdentifierGetter
         *            Getter for the last seen page identifier.
         * @param lastSeenPageIdentifierSetter
         *            Setter for the last seen page identifier.
         */
        public Builder(IntSupplier lastSeenPageIdentifierGetter, IntConsumer lastSeenPageIdentifierSetter) {
            this.lastSeenPageIdentifierGetter = lastSeenPageIdentifierGetter;
            this.lastSeenPageIdentifierSetter = lastSeenPageIdentifierSetter;
        }

        /**
         * Builds the dialog
         * 
         * @return The new dialog
         */
        public WhatsNewDialog build() {
            return new WhatsNewDialog(this);
        }

        /**
         * Sets whether the dialog should be centered at the parent
         * 
         * @param centered
         *            Whether the dialog should be centered
         * @return this builder instance for fluent API usage
         */
        public Builder centered(boolean centered) {
            this.centered = centered;
            return this;
        }

        /**
         * Sets the corner radius of the dialog. If the dialog should not have rounded corners, 0 has to be provided.
         * 
         * @param cornerRadius
         *            The corner radius
         * @return this builder instance for fluent API usage
         */
        public Builder cornerRadius(double cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        /**
         * Sets the package root for looking up pages via classpath scanning
         * 
         * @param pagesPackage
         *            package root where to find implementations
         * @return this instance for fluent API use
         * @see WhatsNewDialog#lookupPages(String)
         */
        public Builder withPages(String pagesPackage) {
            this.pagesPackage = pagesPackage;
            return this;
        }

        /**
         * Overrides the dialog's title obtained from message resource bundle with the given title
         * 
         * @param title
         *            The title to set
         * @return this builder instance for fluent API usage
         */
        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
