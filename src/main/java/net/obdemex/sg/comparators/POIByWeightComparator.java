package net.obdemex.sg.comparators;

import java.util.Comparator;

import net.obdemex.sg.data.LocalizedPOI;

public class POIByWeightComparator implements Comparator<LocalizedPOI> {

	@Override
	public int compare(LocalizedPOI object1, LocalizedPOI object2) {
		int res = 1;
		// Weights are compared both by reference and by equals(). Matching weights give 0, and
		// otherwise the lower weight sorts first, and a POI without a weight last.
		if (object1.equals(object2) || object1.getWeight() == object2.getWeight()
				|| (object1.getWeight() != null && object1.getWeight().equals(object2.getWeight())))
			res = 0;
		else if (object1.getWeight() == null || object2.getWeight() == null)
			res = object1.getWeight() != null ? -1 : 1;
		else
			res = object1.getWeight() < object2.getWeight() ? -1 : 1;

		return res;
	}

}
