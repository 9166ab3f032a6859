/*
 * Represents one node of an expression tree, where the type code decides which fields matter:
 * CONST nodes use constVal, VAR and function nodes use varName, and CUSTOM_FUNCTION nodes also
 * hold customFunc. Nodes are linked both ways, because addChild sets the child's parent and the
 * sibling and removal methods work through the parent's children list. Every constructor takes its
 * id from one static counter that all nodes share, so ids stay distinct only until resetAutoId is
 * called. setConstVal clears the cached subtree flags on the node and on each of its ancestors.
 */
package org.peltara.math11;

import java.util.Vector;

/**
 * A node in an expression evaluation tree
 */
public class FormulaTreeNode {
	public static final int PLUS = 1;
	public static final int MINUS = 2;

	public static final int TIMES = 3;
	public static final int DIV = 4;
	public static final int POWER = 5;
	public static final int UMINUS = 6;

	public static final int CONST = 7;
	public static final int VAR = 8;
	public static final int BUILT_IN_FUNCTION = 9;
	public static final int CUSTOM_FUNCTION = 10;

	public static final int FACT = 15;

	public static final int PAREN = 16;

	public static final int LPAREN = 17;
	public static final int RPAREN = 18;
	public static final int E = 20;
	public static final int PI = 21;

	int type;
	double constVal;
	String varName = "";
	int funcID;
	/**
	 * Holds only FormulaTreeNode objects, which the methods cast on the way out; because addChild
	 * inserts at index 0, the child added first ends up last.
	 */
	Vector children = new Vector();
	int id;
	boolean flagged = false;
	FormulaTreeNode parent = null;
	FormulaFunction customFunc = null;
	String origVarName = "";
	String realString = "";
	double subTreeVal; //Valid only if SubTreeValid is true.
	/**
	 * Cleared by setConstVal on the changed node and on every ancestor up to the root.
	 */
	boolean subTreeValid = false;
	boolean subTreeConstant = false; //Valid only if subTreeValid is true.
	private static int nextId = 0;
	
	/**
	 * Resets the counter for the next id to 0.
	 */
	public static void resetAutoId() {
		nextId = 0;
	}

	/**
	 * Resets the counter for the next id.
	 */
	public static void resetAutoId(int startId) {
		nextId = startId;
	}


	/**
	 * A null realStr falls back to the plain decimal text of val, so 2 gives "2.0".
	 */
	public FormulaTreeNode(double val, boolean flag, String realStr) {
		type = CONST;
		constVal = val;
		flagged = flag;
		if (realStr == null) {
			realString = "" + val;
		} else {
			realString = realStr;
		}
		// Post-increment means the first node created after resetAutoId() gets id 0 and the next
		// one gets 1.
		id = nextId++;
	}

	public FormulaTreeNode(double val) {
		type = CONST;
		constVal = val;
		flagged = false;
		realString = "" + val;
		id = nextId++;
	}

	public FormulaTreeNode(String str, String realStr) {
		type = VAR;
		varName = str;
		if (realStr == null) {
			realString = str;
		} else {
			realString = realStr;
		}
		id = nextId++;
	}

	public FormulaTreeNode(String str) {
		type = VAR;
		varName = str;
		realString = str;
		id = nextId++;
	}

	public FormulaTreeNode(String str, String realStr, boolean flag) {
		type = VAR;
		varName = str;
		if (realStr == null) {
			realString = str;
		} else {
			realString = realStr;
		}
		flagged = flag;
		id = nextId++;
	}

	public FormulaTreeNode(String str, int t, String realStr) {
		type = t;
		varName = str;
		if (realStr == null) {
			realString = str;
		} else {
			realString = realStr;
		}
		id = nextId++;
	}

	/**
	 * Used for nodes such as operators; realString is stored as given, even when it is null.
	 */
	public FormulaTreeNode(int t, String realStr) {
		type = t;
		realString = realStr;
		id = nextId++;
	}

	public FormulaTreeNode(String str, FormulaFunction f, String realStr) {
		varName = str;
		type = CUSTOM_FUNCTION;
		customFunc = f;
		if (realStr == null) {
			realString = str;
		} else {
			realString = realStr;
		}
		id = nextId++;
	}

	/**
	 * Each new child goes in at index 0, so children end up in reverse order of the calls.
	 */
	public void addChild(FormulaTreeNode n) {
		children.add(0, n);
		n.parent = this;
	}

	/**
	 * Detaches this node, with its subtree, from its parent.
	 */
	public void remove() {
		// Needs a parent, so calling this on a root throws a NullPointerException; since equals is
		// not overridden here, the removal matches this exact object.
		parent.children.remove(this);
		parent = null;
	}

	public String toString() {
		switch (type) {
			case PLUS:
				return "+";
			case MINUS:
				return "-";
			case TIMES:
				return "*";
			case DIV:
				return "/";
			case POWER:
				return "^";
			case UMINUS:
				return "-";
			case CONST:
				return realString;
			case VAR:
			case BUILT_IN_FUNCTION:
			case CUSTOM_FUNCTION:
				return varName;
			case FACT:
				return "!";
			case PAREN:
				return "()";
			case LPAREN:
				return "(";
			case RPAREN:
				return ")";
			case E:
				return "E";
			case PI:
				return "PI";
			default:
				return "???";
		}
	}

	public Vector getChildren() {
		// Returns a shallow copy, so adding to or removing from the result leaves the tree alone,
		// but the nodes in it are the tree's own.
		return new Vector(children);
	}

	/**
	 * Return the number of children
	 */
	public int getNumChildren() {
		return children.size();
	}

	/**
	 * Return the ith child
	 */
	public FormulaTreeNode getChild(int i) {
		// An index out of range gives null instead of an exception; lastChild on a leaf asks for
		// index -1 and gets null this way.
		if (i < 0 || i >= children.size()) {
			return null;
		} else {
			return (FormulaTreeNode)children.get(i);
		}
	}

	/**
	 * Return the parent node
	 */
	public FormulaTreeNode up() {
		return parent;
	}

	/**
	 * Return the first child
	 */
	public FormulaTreeNode down() {
		return getChild(0);
	}

	/**
	 * Return the first child
	 */
	public FormulaTreeNode firstChild() {
		return getChild(0);
	}

	/**
	 * Return the last child
	 */
	public FormulaTreeNode lastChild() {
		return getChild(children.size() - 1);
	}

	/**
	 * Return the next sibling
	 */
	public FormulaTreeNode next() {
		if (parent != null) {
			// For the last child, indexOf plus one equals size, so getChild returns null; previous
			// gives null for the first child in the same way, with index -1.
			return parent.getChild(parent.children.indexOf(this) + 1);
		} else {
			return null;
		}
	}

	/**
	 * Return the previous sibling
	 */
	public FormulaTreeNode previous() {
		if (parent != null) {
			return parent.getChild(parent.children.indexOf(this) - 1);
		} else {
			return null;
		}
	}

	public double getConstVal() {
		// A non-CONST node also returns 0, so a zero here means a real constant only after
		// checking getType.
		if (type != CONST) {
			return 0;
		}
		return constVal;
	}

	public FormulaFunction getCustomFunc() {
		if (type != CUSTOM_FUNCTION) {
			return null;
		}
		return customFunc;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public int getId() {
		return id;
	}

	public FormulaTreeNode getParent() {
		return parent;
	}

	public int getType() {
		return type;
	}

	public String getVarName() {
		// Function nodes keep their name in varName, but they still get this marker text instead
		// of the name.
		if (type != VAR) {
			return "<NULL> (not a variable)";
		}
		return varName;
	}

	/**
	 * Visits in list order, which is the reverse of the order the children were added.
	 */
	public void visitChildren(FormulaTreeWalker explorer) {
		for (int i = 0;i < children.size(); i++) {
			explorer.visitNode((FormulaTreeNode)children.get(i));
		}
	}

	public void visitChild(FormulaTreeWalker explorer, int i) {
		if (i < 0 || i >= children.size()) {
			return;
		}
		explorer.visitNode((FormulaTreeNode)children.get(i));
	}

	public void setConstVal(double newVal) {
		if (type != CONST) {
			return;
		}
		constVal = newVal;
		// Replaces any custom spelling in realString with the plain decimal text of the new value.
		setRealString("" + newVal);
		subTreeVal = constVal;
		// The node's own flag is cleared as well, and the loop clears each ancestor's flag so that
		// no cached parent value outlives this change.
		subTreeValid = false;
		FormulaTreeNode iter = parent;
		while (iter != null) {
			iter.subTreeValid = false;
			iter = iter.parent;
		}
	}

	public void setVarName(String newName) {
		// Turns a node of any type into a VAR but keeps its children and customFunc.
		if (type != VAR) {
			type = VAR;
		}
		varName = newName;
		setRealString(newName);
	}

	public String getRealString() {
		return realString;
	}

	public void setRealString(String newRealString) {
		realString = newRealString;
	}

	/**
	 * Gives descriptive names, and unlike toString it tells MINUS ("Minus") apart from UMINUS
	 * ("Unary minus").
	 */
	public static String typeConstantToString(int i) {
		String nt = "";
		switch (i) {
			case PLUS:
				nt = "Plus";
				break;
			case MINUS:
				nt = "Minus";
				break;
			case TIMES:
				nt = "Times";
				break;
			case DIV:
				nt = "Divide";
				break;
			case POWER:
				nt = "Power";
				break;
			case UMINUS:
				nt = "Unary minus";
				break;
			case VAR:
				nt = "Variable";
				break;
			case BUILT_IN_FUNCTION:
				nt = "Built In Function";
				break;
			case CUSTOM_FUNCTION:
				nt = "Custom Function";
				break;
			case CONST:
				nt = "Constant";
				break;
			case FACT:
				nt = "Factorial";
				break;
			case PAREN:
				nt = "Parentheses";
				break;
			case LPAREN:
				nt = "Left Parentheses";
				break;
			case RPAREN:
				nt = "Right Parentheses";
				break;
			case E:
				nt = "Constant \"e\"";
				break;
			case PI:
				nt = "PI";
				break;
			default:
				nt = "Unknown Type";
		}
		return nt;
	}
}
