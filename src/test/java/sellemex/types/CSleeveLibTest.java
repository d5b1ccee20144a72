/*
 * Tests CSleeveLib.getValidOffsets, which picks the offsets usable for a sleeve type from listed
 * steps, drill lengths and drill key heights, given sleeve and implant heights. valid() fixes the
 * sleeve at 5 and the implant at 10, so a drill fits when it equals 15 plus the offset, plus the
 * key height where one is used. Some types ignore the drills, and adjustable types return a 0.1 mm
 * grid.
 */
package sellemex.types;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import sellemex.tools.ValidSleeveStep;

class CSleeveLibTest {

	private static Vector<ValidSleeveStep> steps(double... offsets) {
		Vector<ValidSleeveStep> v = new Vector<ValidSleeveStep>();
		for (double o : offsets) {
			v.add(new ValidSleeveStep(o));
		}
		return v;
	}

	private static Vector<Double> values(Double... values) {
		return new Vector<Double>(Arrays.asList(values));
	}

	/** Sleeve 5 mm high over an implant 10 mm high. */
	private static Vector<ValidSleeveStep> valid(int type, Vector<ValidSleeveStep> steps, Vector<Double> drills, Vector<Double> keys, boolean mapped) {
		return CSleeveLib.getValidOffsets(steps, drills, keys, 5, type, 10, mapped, false);
	}

	private static List<Double> offsets(Vector<ValidSleeveStep> steps) {
		return steps.stream().map(ValidSleeveStep::getOffset).collect(Collectors.toList());
	}

	@Test
	void fixedAndStepSleevesKeepListedStepsThatFit() {
		// fixed offsets: every listed step, whatever the drills
		assertEquals(List.of(1.0, 2.0, 3.0), offsets(valid(CSleeveLib.SLEEVE_FIXED_OFFSET, steps(1, 2, 3), values(), values(), false)));
		assertEquals(List.of(1.0, 2.0, 3.0), offsets(valid(CSleeveLib.DRILL_KEY_FIXED_OFFSET, steps(1, 2, 3), values(), values(), false)));
		// step offsets: sleeve + implant + step must be a drill length (5 + 10 + 2 = 17, 5 + 10 + 4 = 19)
		assertEquals(List.of(2.0, 4.0), offsets(valid(CSleeveLib.SLEEVE_STEP_OFFSET, steps(1, 2, 3, 4), values(17.0, 19.0, 25.0), values(), false)));
		assertEquals(List.of(4.0), offsets(valid(CSleeveLib.DRILL_KEY_STEP_OFFSET, steps(1, 4), values(19.0), values(), false)));
		// With implant height -1 even the fixed type, which otherwise keeps every step, returns
		// nothing.
		assertTrue(CSleeveLib.getValidOffsets(steps(1), values(), values(), 5, CSleeveLib.SLEEVE_FIXED_OFFSET, -1, false, false).isEmpty(), "negative implant height");
	}

	@Test
	void drillKeySleeveGivesFittingStepKeyPairsAscending() {
		// pairs (step, key): (1,1)=17, (1,3)=19, (2,1)=18, (2,3)=20 above 15; drill 21 fits none, 20 is missing
		Vector<ValidSleeveStep> result = valid(CSleeveLib.SLEEVE_WITH_DRILL_KEY, steps(1, 2), values(17.0, 18.0, 19.0, 21.0), values(1.0, 3.0), false);
		// The sums are step plus key: (1,1) gives 2, (2,1) 3 and (1,3) 4, sorted ascending; (2,3)
		// needs drill 20, which is absent. Entry 1 is (2,1), offset 2 with key 1.
		assertEquals(List.of(2.0, 3.0, 4.0), result.stream().map(ValidSleeveStep::getSumOfOffsetAndDrillKeyHeight).collect(Collectors.toList()));
		assertEquals(1.0, result.get(1).getDrillKeyHeight());
		assertEquals(2.0, result.get(1).getOffset());
	}

	@Test
	void adjustableSleevesGetGridOrOffsetsSolvedFromDrills() {
		for (int type : new int[] { CSleeveLib.SLEEVE_GENERIC, CSleeveLib.SLEEVE_UNIVERSAL }) {
			// Generic and universal sleeves ignore steps, drills and keys: offsets 0 to 12 by 0.1
			// make 120 intervals plus the start, 121 entries, each with key height 0.
			Vector<ValidSleeveStep> grid = valid(type, steps(3), values(17.0), values(1.0), false);
			assertEquals(121, grid.size(), "0 to 12 mm by 0.1");
			assertEquals(0.0, grid.get(0).getOffset());
			assertEquals(12.0, grid.get(120).getOffset(), 1e-9);
			assertEquals(0.0, grid.get(50).getDrillKeyHeight());
		}
		// with a drill key: offset = drill - implant - sleeve - first key; 15.5 and 30 fall outside 0..12
		Vector<ValidSleeveStep> solved = valid(CSleeveLib.SLEEVE_UNIVERSAL_WITH_DRILL_KEY, steps(), values(15.5, 18.0, 20.0, 30.0), values(1.0, 2.0), false);
		// 18 − 10 − 5 − 1 = 2 and 20 − 10 − 5 − 1 = 4, while 15.5 gives −0.5 and 30 gives 14, both
		// outside 0..12; only the first key, 1, is used.
		assertEquals(List.of(2.0, 4.0), offsets(solved));
		assertEquals(1.0, solved.get(0).getDrillKeyHeight());
		assertEquals(121, valid(CSleeveLib.SLEEVE_UNIVERSAL_WITH_DRILL_KEY, steps(), values(), values(1.0), false).size(), "no drills: grid");
		// an unknown type: a grid only when mapped to all implants
		assertEquals(121, valid(0, steps(1), values(), values(), true).size());
		// Without the mapped flag, type 0 gives an empty result.
		assertTrue(valid(0, steps(1), values(), values(), false).isEmpty());
	}
}
