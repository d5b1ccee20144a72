/*
 * Tests how CCloudMultiCase orders sub-cases into chains in which each case follows the case named
 * by its prior case ID, for lists given at once or cases added one by one. The expected orders
 * also cover heads without a prior, cases that share a prior and cases whose prior is absent.
 */
package sellemex.types;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CCloudMultiCaseTest {

	private static CCloudCase cloudCase(String caseId, String priorCaseId) {
		CCloudCase c = new CCloudCase(null, false, null);
		c.setCaseId(caseId);
		c.setPriorCaseId(priorCaseId);
		return c;
	}

	private static List<String> ids(List<CCloudCase> cases) {
		return cases.stream().map(CCloudCase::getCaseId).collect(Collectors.toList());
	}

	@Test
	void casesFollowTheirPriorCases() {
		CCloudCase a = cloudCase("A", null), b = cloudCase("B", "A"), c = cloudCase("C", "B"), d = cloudCase("D", "C");
		// The input D, C, B, A is the reverse of the chain, so the result cannot come from keeping
		// input order.
		CCloudMultiCase multiCase = new CCloudMultiCase(new ArrayList<CCloudCase>(List.of(d, c, b, a)));
		assertEquals(List.of("A", "B", "C", "D"), ids(multiCase.getSubCases()));
		assertEquals(List.of("A", "B", "C", "D"), multiCase.getAllSubCaseIds());
		assertEquals(List.of("D", "C", "B", "A"), ids(multiCase.getOrderedCaseList(true)));
		assertSame(a, multiCase.getFirstSubCase());
		assertSame(d, multiCase.getLatestSubCase());

		// added one by one, the order holds between calls
		CCloudMultiCase stepwise = new CCloudMultiCase(c);
		stepwise.addCaseToArrangedList(a);
		stepwise.addCaseToArrangedList(b);
		// B is added twice but is expected only once.
		stepwise.addCaseToArrangedList(b);
		assertEquals(List.of("A", "B", "C"), ids(stepwise.getSubCases()));
	}

	@Test
	void otherHeadsGoFirstSiblingsNewestFirstOrphansLast() {
		// A's prior is "" and X's is null, and both count as heads; "gone" names no case, so O is
		// an orphan.
		CCloudCase a = cloudCase("A", ""), x = cloudCase("X", null), b1 = cloudCase("B1", "A"), b2 = cloudCase("B2", "A"),
				orphan = cloudCase("O", "gone");
		CCloudMultiCase multiCase = new CCloudMultiCase(new ArrayList<CCloudCase>(List.of(orphan, a, b1, x, b2)));
		// B1 and B2 both follow A, and B2, later in the input, comes first; the orphan goes last.
		assertEquals(List.of("X", "A", "B2", "B1", "O"), ids(multiCase.getSubCases()));
		assertEquals(5, multiCase.getSubCasesAmount());
	}

	@Test
	void caseFollowsAPriorThatIsAnotherHead() {
		CCloudCase a = cloudCase("A", null), b = cloudCase("B", null), c = cloudCase("C", "B");
		CCloudMultiCase multiCase = new CCloudMultiCase(new ArrayList<CCloudCase>(List.of(a, b, c)));
		// C follows B, so B and C form one chain, and the lone head A is expected after it.
		assertEquals(List.of("B", "C", "A"), ids(multiCase.getSubCases()));
	}
}
