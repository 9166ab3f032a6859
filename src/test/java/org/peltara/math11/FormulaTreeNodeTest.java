/*
 * Builds a small formula tree by hand, then checks the parent, child and sibling links, the
 * visiting order, and evaluation through a Formula. The tree is edited in place and re-evaluated.
 * It checks how remove detaches a node, and that a built-in function node evaluates when built
 * directly.
 */
package org.peltara.math11;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FormulaTreeNodeTest {

    @Test
    public void buildsWalksEditsAndEvaluatesATree() throws Exception {
        FormulaTreeNode p = new FormulaTreeNode(FormulaTreeNode.PLUS, "+");
        FormulaTreeNode a = new FormulaTreeNode("x");
        FormulaTreeNode b = new FormulaTreeNode(2.0);
        // b is added before a, yet a is the first child, so addChild puts each new child in front.
        p.addChild(b);
        p.addChild(a);
        assertSame(a, p.down());
        assertSame(a, p.firstChild());
        assertSame(b, p.lastChild());
        assertSame(p, b.up());
        assertSame(b, a.next());
        assertSame(a, b.previous());
        assertNull(a.previous());
        assertNull(b.next());

        final List<String> seen = new ArrayList<String>();
        FormulaTreeWalker walker = new FormulaTreeWalker() {
            public void visitNode(FormulaTreeNode node) {
                seen.add(node.toString());
            }
        };
        // The children are visited in order (x, then 2.0), and then child index 1, the 2.0, is
        // visited again.
        p.visitChildren(walker);
        p.visitChild(walker, 1);
        assertEquals("[x, 2.0, 2.0]", seen.toString());

        Formula f = new Formula(p);
        f.setMainVariable("x");
        assertEquals(5.0, f.evaluate(3), 1e-9);
        // Editing a node changes the next result without parsing again. Here 3 + 4 = 7, and after
        // the rename 1 + 4 = 5.
        b.setConstVal(4);
        assertEquals(7.0, f.evaluate(3), 1e-9);
        a.setVarName("y");
        f.setVariable("y", 1);
        assertEquals(5.0, f.evaluate(3), 1e-9);

        // remove clears the node's parent and sibling links and leaves the parent one child.
        b.remove();
        assertEquals(1, p.getNumChildren());
        assertSame(a, p.getChild(0));
        assertNull(b.up());
        assertNull(a.next());

        FormulaTreeNode product = new FormulaTreeNode(FormulaTreeNode.TIMES, "*");
        product.addChild(new FormulaTreeNode(3.0));
        product.addChild(new FormulaTreeNode("x"));
        p.addChild(product);
        // The removed product keeps its own children, and they still point to it as parent, so the
        // product can serve as a new root: 3*2 = 6.
        product.remove();
        assertEquals(1, p.getNumChildren());
        assertEquals(2, product.getNumChildren());
        assertSame(product, product.getChild(1).up());
        f = new Formula(product);
        f.setMainVariable("x");
        assertEquals(6.0, f.evaluate(2), 1e-9);

        FormulaTreeNode integ = new FormulaTreeNode("integ", FormulaTreeNode.BUILT_IN_FUNCTION, "integ");
        integ.addChild(new FormulaTreeNode(3.0));
        // integ over the constant 3 evaluates to 6 at x = 2.
        assertEquals(6.0, new Formula(integ).evaluate(2), 1e-6);
    }
}
