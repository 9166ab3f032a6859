package org.peltara.math11;

/**
 * Visitor of formula tree nodes, called by FormulaTreeNode.visitChild and visitChildren.
 */
public interface FormulaTreeWalker {
    void visitNode(FormulaTreeNode node);
}
