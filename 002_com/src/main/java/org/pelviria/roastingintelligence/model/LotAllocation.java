/*
 * Splits a roast's start weight across blend components and then across each component's lots.
 * Each lot is filled up to the stock it had when its component was added, and the rest spills to
 * the next lot. addComponent records each lot's weight at that moment. allocate turns the
 * components into proportional shares through getShares, passes those shares with the rounded
 * start weight to MathUtil.distribute, and takes the i-th result as component i's weight before
 * walking its lots in order.
 */
package org.pelviria.roastingintelligence.model;

import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.pelviria.roastingintelligence.util.MathUtil;

public class LotAllocation {

	private final List<Component> _components = new ArrayList<>();

	public void addComponent(Measure weight, BigDecimal percentage, List<Lot> lots) {
		if (lots == null || lots.isEmpty())
			throw new IllegalArgumentException("lots must not be empty!");
		List<Measure> stocks = new ArrayList<>();
		for (Lot lot : lots) {
			if (lot == null)
				throw new IllegalArgumentException("lots must not contain null!");
			// This records the stock level when the component is added, not when allocate runs. A
			// null weight is later treated as zero stock by stockOrZero.
			stocks.add(lot.getWeight());
		}
		// The lot list is copied, so later changes to the caller's list do not alter this
		// component.
		_components.add(new Component(weight, percentage, new ArrayList<>(lots), stocks));
	}

	public boolean isEmpty() {
		return _components.isEmpty();
	}

	public Set<Lot> getLots() {
		Set<Lot> lots = new LinkedHashSet<>();
		_components.forEach(component -> lots.addAll(component.lots));
		return lots;
	}

	/**
	 * Resolve component weights and stock levels to lot weights, spilling over
	 * to other lots if a lot runs out.
	 */
	public Map<Lot, Measure> allocate(Measure startWeight) {
		Map<Lot, Measure> weights = new LinkedHashMap<>();
		if (startWeight == null) {
			// Without a start weight, every lot is still listed in component order, mapped to
			// null.
			getLots().forEach(lot -> weights.put(lot, null));
			return weights;
		}
		Unit unit = startWeight.getUnit();
		// The amount is rounded to three decimals with HALF_EVEN before it is split by the shares.
		List<BigDecimal> componentWeights = MathUtil.distribute(BigDecimal.valueOf(startWeight.getAmount()).setScale(3, RoundingMode.HALF_EVEN), getShares(unit));
		for (int i = 0; i < _components.size(); i++) {
			Component component = _components.get(i);
			// A negative component weight is clamped to 0, so no lot receives a negative amount.
			double remainingWeight = Math.max(0, componentWeights.get(i).doubleValue());
			for (int j = 0; j < component.lots.size(); j++) {
				double weight = remainingWeight;
				// The last lot takes whatever remains, ignoring its stock, so each component's
				// weight is fully assigned. For example, 10 across stocks 4, 3 and 1 gives 4, 3
				// and 3.
				if (j < component.lots.size()- 1)
					weight = Math.min(stockOrZero(component.stocks.get(j), unit), remainingWeight);
				remainingWeight = Math.max(0, remainingWeight - weight);
				// The first lot is always entered, even at zero, while later lots appear only when
				// they receive weight. merge adds the amounts together when one lot appears in
				// several components.
				if (j == 0 || weight > 0)
					weights.merge(component.lots.get(j), new Measure(weight, unit), Measure::add);
			}
		}
		return weights;
	}

	/**
	 * Determine what percentage of the given startWeight should be extracted
	 * from each component.
	 */
	private List<BigDecimal> getShares(Unit unit) {
		List<BigDecimal> values = new ArrayList<>();
		for (Component component : _components) {
			// Explicit weights come first, converted to the start weight's unit, and negatives
			// count as 0.
			values.add(component.weight == null ? BigDecimal.ZERO : BigDecimal.valueOf(Math.max(0, component.weight.toUnit(unit).getAmount())));
		}
		// When no component has a positive weight, percentages are used instead, and null or
		// negative percentages count as 0. With percentages 30 and 70 the shares become 0.3 and
		// 0.7.
		if (sum(values).signum() <= 0) {
			values.clear();
			for (Component component : _components) {
				values.add(component.percentage != null && component.percentage.signum() >= 0 ? component.percentage : BigDecimal.ZERO);
			}
		}
		if (sum(values).signum() <= 0) {
			// If both weights and percentages sum to zero, every component gets an equal share.
			values = new ArrayList<>(Collections.nCopies(_components.size(), BigDecimal.ONE));
		}
		BigDecimal total = sum(values);
		List<BigDecimal> shares = new ArrayList<>();
		for (BigDecimal value : values) {
			// DECIMAL64 caps the quotient at 16 significant digits. This lets results that never
			// terminate, like 1/3, divide without an ArithmeticException.
			shares.add(value.divide(total, MathContext.DECIMAL64));
		}
		return shares;
	}

	private static BigDecimal sum(List<BigDecimal> values) {
		return values.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	private static double stockOrZero(Measure stock, Unit unit) {
		return stock == null ? 0 : Math.max(0, stock.toUnit(unit).getAmount());
	}

	private static final class Component {
		private final Measure weight;
		private final BigDecimal percentage;
		private final List<Lot> lots;
		private final List<Measure> stocks;

		private Component(Measure weight, BigDecimal percentage, List<Lot> lots, List<Measure> stocks) {
			this.weight = weight;
			this.percentage = percentage;
			this.lots = Collections.unmodifiableList(lots);
			this.stocks = Collections.unmodifiableList(stocks);
		}
	}


}
