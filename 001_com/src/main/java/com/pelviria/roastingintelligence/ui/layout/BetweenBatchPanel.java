/*
 * A bordered panel that shows either a between-batch chart or a placeholder, with a toolbar and a
 * more button whose context menu holds stop and restart recording items. init swaps the centre: a
 * ChartViewer gets a mouse coordinates pane in the toolbar and a bound opacity, while null
 * restores a fresh placeholder. placeholderSetProperty records which of the two is shown. That
 * flag and dimmedProperty drive the chart opacity, which menu items are enabled and whether the
 * toolbar is visible. These bindings are set up in the constructor and in initialize.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;
import com.pelviria.roastingintelligence.ui.components.BetweenBatchPlaceholder;
import com.pelviria.roastingintelligence.ui.components.MouseCoordinatesPane;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import org.pelviria.roastingintelligence.util.Messages;
import org.jfree.chart.fx.ChartViewer;

public class BetweenBatchPanel extends BorderPane implements Initializable
{
	@FXML
	private Button moreButton;
	@FXML
	private BorderPane chartWrapperPanel;
	@FXML
	private HBox toolBar;
	@FXML
	private Text parametrized;
	private MouseCoordinatesPane mouseCoordinates = null;
	/**
	 * Created when the field is initialised, so the menu items exist before initialize binds their
	 * disable properties.
	 */
	private MenuItem restartMenuItem = new MenuItem(Messages.m_("Restart recording"), Icon.RESET.load());
	private MenuItem stopMenuItem = new MenuItem(Messages.m_("Stop recording"), Icon.STOP.load());
	private BooleanProperty dimmedProperty = new SimpleBooleanProperty(false);
	/**
	 * Starts true to match the placeholder that the constructor's init(null) installs.
	 */
	private BooleanProperty placeholderSetProperty = new SimpleBooleanProperty(true);
	/**
	 * Bound in the constructor, so it must only be read; chartOpacityProperty() hands it out
	 * read-only.
	 */
	private DoubleProperty chartOpacityProperty = new SimpleDoubleProperty(0.0);
	private BetweenBatchChartWrapper chartWrapper;

	public BetweenBatchPanel()
	{
		// Must run before moreButton is used, since FXML injection fills that field.
		JavaFxUtil.loadComponent(this);

		moreButton.setContextMenu(new ContextMenu(stopMenuItem, restartMenuItem));

		// Example: dimmed with a chart shown gives 0.3; dimmed while the placeholder is shown, or
		// not dimmed, gives 1.0.
		chartOpacityProperty.bind(Bindings.createDoubleBinding(() -> (dimmedProperty.get() && !placeholderSetProperty.get()) ? 0.3 : 1.0, dimmedProperty, placeholderSetProperty));
		init(null);
	}

	public void init(ChartViewer chartViewer)
	{
		// Disposes and removes any previous coordinates pane first, so the toolbar holds at most
		// one, tied to the current viewer.
		if (mouseCoordinates != null)
		{
			toolBar.getChildren().remove(mouseCoordinates);
			mouseCoordinates.dispose();
			mouseCoordinates = null;
		}

		if (chartViewer != null)
		{
			mouseCoordinates = new MouseCoordinatesPane(chartViewer);
			// Inserted just before the toolbar's last child; with three children it goes at index
			// 2. An empty toolbar would give index -1 and the add would throw.
			toolBar.getChildren().add(toolBar.getChildren().size() - 1, mouseCoordinates);
			mouseCoordinates.updateCrosshairs();

			chartWrapperPanel.getStyleClass().setAll("pane--elevated");
			chartWrapperPanel.setCenter(chartViewer);
			// The viewer's opacity now follows chartOpacityProperty, so dimming fades the chart.
			chartWrapperPanel.getCenter().opacityProperty().bind(chartOpacityProperty);
			placeholderSetProperty.setValue(false);
		}
		else
		{
			// Unbinds the outgoing centre, so a replaced chart viewer stops following this panel's
			// opacity.
			if (chartWrapperPanel.getCenter() != null)
			{
				chartWrapperPanel.getCenter().opacityProperty().unbind();
			}
			BetweenBatchPlaceholder betweenBatchPlaceholder = new BetweenBatchPlaceholder();
			// The placeholder is capped at two thirds of the panel width, for example 594 for a
			// width of 900.
			betweenBatchPlaceholder.maxWidthProperty().bind(widthProperty().multiply(0.66));

			chartWrapperPanel.getStyleClass().setAll("pane--neutral");
			chartWrapperPanel.setCenter(betweenBatchPlaceholder);
			placeholderSetProperty.setValue(true);

		}
	}

	public void setChart(BetweenBatchChartWrapper chartWrapper)
	{
		this.chartWrapper = chartWrapper;
		// A null wrapper shows the placeholder, but the null is still stored as the current
		// wrapper.
		init(chartWrapper != null ? chartWrapper.getChartViewer() : null);
	}

	public BetweenBatchChartWrapper getChartWrapper()
	{
		return chartWrapper;
	}

	public ChartViewer getChartViewer()
	{
		// Returns null while the placeholder is the centre.
		return chartWrapperPanel.getCenter() instanceof ChartViewer ? (ChartViewer) chartWrapperPanel.getCenter() : null;
	}

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle)
	{
		JavaFxUtil.setDefaultLineSpacing(this);
		// Replaces the FXML text with the Messages.m_ result for that text with 15 as its
		// argument.
		parametrized.setText(Messages.m_(parametrized.getText(), 15L));
		// Stop is disabled while no chart is shown or while dimmed; restart is disabled only while
		// no chart is shown.
		stopMenuItem.disableProperty().bind(placeholderSetProperty.or(dimmedProperty));

		restartMenuItem.disableProperty().bind(placeholderSetProperty);

		// The toolbar is hidden whenever the placeholder is shown.
		toolBar.visibleProperty().bind(placeholderSetProperty.not());
	}

	public MenuItem getRestartMenuItem()
	{
		return restartMenuItem;
	}

	public MenuItem getStopMenuItem()
	{
		return stopMenuItem;
	}

	public BorderPane getChartWrapperPanel()
	{
		return chartWrapperPanel;
	}

	@FXML
	private void showContextMenu(ActionEvent e)
	{
		moreButton.getContextMenu().show(moreButton, Side.BOTTOM, 0, 0);
	}

	public BooleanProperty dimmedProperty()
	{
		return dimmedProperty;
	}

	public boolean isDimmed()
	{
		return dimmedProperty.get();
	}

	public void setDimmed(boolean dimmed)
	{
		dimmedProperty.set(dimmed);
	}

	public ReadOnlyDoubleProperty chartOpacityProperty()
	{
		return chartOpacityProperty;
	}

	public double getChartOpacity()
	{
		return chartOpacityProperty.get();
	}
}
