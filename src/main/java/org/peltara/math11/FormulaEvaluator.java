/*
 * Builds, evaluates and prints a formula held as a tree of FormulaTreeNode objects. buildTree pops
 * nodes from the end of a stack in which each operator comes after its operands, links them into a
 * tree and numbers them; loadTree adopts an existing tree instead. eval computes a value
 * recursively: the main variable takes the value passed in, and other variables come from the
 * symbol table. When do_opt is set, eval caches constant subtrees through optimize, and powers
 * with a non-positive base go to doPow, which turns the exponent into a fraction to choose the
 * sign. As a FormulaTreeWalker the class also renders the tree as text, rebuilds the typed text
 * from node ids, and checks fractional exponents. The symbol table, id lists and node cache are
 * shared by all these calls, so a tree must be built or loaded before any evaluation, printing or
 * lookup.
 */
package org.peltara.math11;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.peltara.util11.StrLib;

/**
 * The FormulaEvaluator class ends up doing exactly what the name sounds like it
 * does, that is, evaluate our formulae. It stores all the necessary data to
 * evaluate variables as well as built-in and custom functions for our
 * user-entered equations.
 */
class FormulaEvaluator implements FormulaTreeWalker, Cloneable, Serializable {
	static final private long serialVersionUID = -6835936690689127035L;

    // Root of the equation tree
    private FormulaTreeNode eqnRoot = null;
    // Attributes of all the variables found in the equation
    private Hashtable symbolTable = new Hashtable(5);
    /**
     * Per-variable precision, filled only by the three-argument setVariable; evaluateVariables
     * negates the stored value to choose how a substituted constant is shown.
     */
    private Hashtable symbolTablePrec = new Hashtable(5);
    /**
     * The independent variable: eval returns the value passed to it for this name instead of
     * reading the symbol table.
     */
    private String mainVariable = "";
    /**
     * Non-null only while buildTree runs; createSubtree consumes it through eqnStackPop and
     * buildTree drops it afterwards.
     */
    private Vector eqnStack = null;
    private int scientificBelow = -6;
    private int scientificAbove = 6;
    private int sigFigs = 6;
    
    /**
     * Ids of VAR nodes; evaluateVariables moves an id from here to constList when it turns that
     * node into a constant.
     */
    private Vector varList = new Vector(); // Vector of Integer.
    private Vector constList = new Vector(); // Vector of Integer.
    /**
     * Ids of both variable and constant nodes, each inserted at the front as createSubtree meets
     * them.
     */
    private Vector varConstList = new Vector(); 
    /**
     * Next id that createSubtree hands out; it is zero before and after each build.
     */
    private int nextId = 0;
    /**
     * Number of nodes created by the last buildTree; formulaToStrings sizes its array with it and
     * treats ids 0 to numNodes-1 as valid.
     */
    private int numNodes = 0;
    
    // Maps variable name to vector of ids.
    private Hashtable varRefs = new Hashtable();    // Name -> Vector of Integer

    /**
     * Traversal orders accepted by walkTree; any other value makes walkTree visit nothing.
     */
    final static int PREORDER = 0;
    final static int POSTORDER = 1;
    final static int INORDER = 2;

    // Number of arguments of each built-in function, indexed by function id.
    static final private int numArgs[] = {1, 1, 1, 1, 1, 1, 1, 1, 1,
				   1, 1, 1, 5, 1, 1, 1,1,1,1,1,1,1,1,1,1,1,1,1,1};
				   
    /**
     * When true, eval evaluates each constant subtree once and then reuses the cached value;
     * optimize turns this off briefly while it does that evaluation.
     */
    private boolean do_opt = true;

    /**
     * Half-width of the central difference used by "diff": for f(x)=x^2 at x=3 it gives (9.006001
     * - 8.994001) / 0.002 = 6.
     */
    static final double DELTA = 0.001;
    
    boolean getDoOpt() {
    	return do_opt;
    }

    void setDoOpt(boolean do_opt) {
    	this.do_opt = do_opt;
    }
    
    // Set the label of the variable of our function.
    void setMainVariable(String name) {
        // A new name gets an entry of 0.0 so later lookups find it, but an existing value is left
        // as it is.
        mainVariable = name;
        if (symbolTable.get(name) == null)
            setVariable(name, 0.0);
    }
    
    // Return the label of our main variable.
    String getMainVariable() {
        return mainVariable;
    }
	
	// Modify or create an entry in the symbol table.
    void setVariable(String var, double value) {
        // Replaces any earlier value; the precision table is not touched, so a precision stored
        // before still applies.
        symbolTable.put(var, new Double(value));       
    }
    void setVariable(String var, double value, int precision) {
        // The value is stored first, then the precision, so both tables hold the name afterwards.
        setVariable(var, value);
        symbolTablePrec.put(var, new Integer(precision));
    }

    // Get the value of a variable from the symbol table.
    double getVariable(String name) {
        // Reading an unknown name inserts it at 0.0 as a side effect, so variableExists returns
        // true for any name read through this method.
        if (symbolTable.get(name) == null)
            setVariable(name, 0.0);
        return ((Double)(symbolTable.get(name))).doubleValue();
    }
    
    /**
     * Unlike getVariable, this check never adds an entry.
     */
    boolean variableExists(String varName) {
    	if (symbolTable.get(varName) == null) {
    		return false;
    	}
    	return true;
    }
    	
	// Return an array of ids that represent the variables in the expression.
	int [] getVarList() {
		// Unboxes the Integer ids; the order follows varList, which createSubtree fills by
		// inserting at the front.
		Object objs[] = varList.toArray();
		int[] iobjs = new int[objs.length];
		for (int i = 0; i < objs.length; i++)
			iobjs[i] = ((Integer)objs[i]).intValue();
		return iobjs;
	}
    
	// Return a String array with all the keys in the symbol table hashtable.
    String [] getSymbolTable() {
        // Build an array from the hash table, including all keys.
        int ind = 0;
        // The array is sized from the table, and the order of names follows Hashtable enumeration,
        // not insertion order.
        String syms[] = new String[symbolTable.size()];
        for (Enumeration e = symbolTable.keys(); e.hasMoreElements(); ) {
            syms[ind++] = (String)(e.nextElement());
        }
        return syms;
    }
	
	 // Return an array of ids that represent real numbers in the
    // expression.
    int [] getConstList() {
        // Same unboxing as getVarList, applied to the constant ids.
        Object objs[] = constList.toArray();
        int[] iobjs = new int[objs.length];
        for (int i = 0; i < objs.length; i++)
            iobjs[i] = ((Integer)objs[i]).intValue();
        return iobjs;
    }
	
	// Recurse the entire tree looking for the node whose id matches that given.
    private FormulaTreeNode findNode(int id, FormulaTreeNode root) {
        // Depth-first preorder search that returns the first node carrying the id, or null; the
        // root passed in must not be null.
        if (root.id == id)
            return root;
        for (int i = 0; i < root.children.size(); i++) {
            FormulaTreeNode n = findNode(id, (FormulaTreeNode)root.children.get(i));
            if (n != null)
                return n;
        }
        return null;
    }

    // O(n) where n = # of nodes in tree
    boolean isInExponent(int id) {
        // Returns false when no node has the id; otherwise the answer depends only on the node's
        // nearest POWER ancestor.
        FormulaTreeNode root = findNode(id, eqnRoot);
        if (root == null)
            return false;
        return rec_isInExponent(root);
    }
    /**
     * Climbs parent links until it reaches a POWER node or the root.
     */
    private boolean rec_isInExponent(FormulaTreeNode root) {
        if (root.parent != null) {
            // The nearest POWER ancestor decides the answer, and no node further up is checked. In
            // x^(2+y), y climbs to + and + is child 1 of the power, so the result is true; the
            // base x is child 0, so the result is false.
            if (root.parent.type == FormulaTreeNode.POWER) {    // ^
                if (root.parent.children.indexOf(root) == 1)
                    return true;
                return false;
            }
            return rec_isInExponent(root.parent);
        }
        return false;  // No power ancestor found.
    }
    
    // Evaluate the expression using the initial independent variable value.
    double evaluate() throws FormulaEvaluationException {
        // Uses the main variable's current symbol-table value, which is 0.0 if only
        // setMainVariable created it.
        if (eqnRoot == null)
            throw new FormulaEvaluationException(Formula.MISSING_TREE);
        return eval(eqnRoot, getVariable(mainVariable));
    }

    // Evaluate the expression at the given independent variable value.
    double evaluateAt(double x) throws FormulaEvaluationException {
        if (eqnRoot == null)
            throw new FormulaEvaluationException(Formula.MISSING_TREE);
        return eval(eqnRoot, x);
    }

    // Evaluate the expression given range/step settings at multiple points
    // independent variable value.
    double [] evaluateRange(double xmin, double xmax, double xdelta, boolean doEx) 
            throws FormulaEvaluationException {
        if (eqnRoot == null)
            throw new FormulaEvaluationException(Formula.MISSING_TREE);
       
        // Both ends are counted: for xmin 0, xmax 1 and xdelta 0.3, ceil(3.33) is 4 and the +1
        // gives 5 points, 0, 0.3, 0.6, 0.9 and 1.2, so the last point can pass xmax.
        int steps = (int)Math.round(Math.ceil((xmax - xmin) / xdelta)) + 1;
        double vals[] = new double[steps];
        
        for (int i = 0; i < steps; i++) {
            try {
                // Each point is computed from i rather than by adding xdelta repeatedly, so
                // rounding error does not build up across steps.
                vals[i] = eval(eqnRoot, xmin + xdelta * i);
            } catch(FormulaEvaluationException fe) {
                // With doEx set, the first failure aborts the whole range; without it, that point
                // becomes NaN and the loop goes on.
                if (doEx) {
                    throw fe;
                } else {
                    vals[i] = Double.NaN;   // Generate a blank.
                }
            }
        }
        return vals;
    }

    // Integrate from a to b.
    double integrate(double a, double b, double step) throws FormulaEvaluationException {
        if (eqnRoot == null)
            throw new FormulaEvaluationException(Formula.MISSING_TREE);
        // Rectangles of width step start at a and sample the left edge. For f(x)=x, a 0, b 1 and
        // step 0.25, four samples give 0.25 * (0 + 0.25 + 0.5 + 0.75) = 0.375. If b is less than
        // a, steps is negative, the loop does not run and the result is 0.
        double area = 0;
        
        // Left Riemann sum.
        int steps = (int)Math.round((b - a) / step);
        for (int i = 0; i < steps; i++) {
            area += eval(eqnRoot, a + i * step) * step;
        }
        return area;
    }

    // Evaluate at several points given by the values of the independent
    // variable.
    double [] evaluateList(double xvals[], boolean doEx) 
            throws FormulaEvaluationException {
        if (eqnRoot == null)
            throw new FormulaEvaluationException(Formula.MISSING_TREE);
        // The result has one slot per input value, in the same order; a failed point follows the
        // same doEx rule as evaluateRange.
        double ret[] = new double[xvals.length];
        for (int i = 0; i < xvals.length; i++) {
            try {
                ret[i] = eval(eqnRoot, xvals[i]);
            } catch (FormulaEvaluationException fe) {
                if (doEx)
                    throw fe;
                else
                    ret[i] = Double.NaN;
            }
        }
        return ret;
    }

    /**
     * Relies on varRefs, which createSubtree fills while buildTree runs.
     */
    boolean isIndepVarUsed() {
        if (varRefs.get(mainVariable) == null)
            return false;
        return true;
    }

    // Evaluate all variables in the equation that aren't the main one.  Turn
    // their node types into constants so we can still see them but also will be
    // able to optimize efficiently.
    void evaluateVariables() {
        // eqnRoot must be set; this substitutes the current symbol-table values, so later changes
        // to those variables no longer reach the converted nodes.
        rec_evalVars(eqnRoot);
    }
    private void rec_evalVars(FormulaTreeNode root) {
    	// Only non-main VAR nodes are converted; the main variable stays a VAR so eval can still
    	// substitute the value passed in.
    	if (root.type == FormulaTreeNode.VAR && !root.varName.equals(mainVariable)) {    // variable
    		root.type = FormulaTreeNode.CONST;    // constant
    		root.constVal = getVariable(root.varName);
    		
    		// The original name is kept after the type changes so isXInBase can still match on it.
    		root.origVarName = root.varName;
    		
            // The precision chooses how the substituted number is rounded for display. Without a
            // stored precision it comes from StrLib.getPrecision applied to the value minus its
            // rounding; otherwise it is the negated stored value.
            Integer intPrec = (Integer)symbolTablePrec.get(root.varName);
            int prec;
            if (intPrec == null) {
                // No stored precision; derive it from the fractional part.
                prec = StrLib.getPrecision(root.constVal - Math.round(root.constVal));
            } else {
            	prec = -intPrec.intValue();
            }
            root.setRealString(StrLib.round3(root.constVal, prec));
    		
    		// Vector.remove(Object) removes the first Integer equal to this id, so the id moves
    		// from the variable list to the constant list.
    		constList.add(new Integer(root.id));
    		varList.remove(new Integer(root.id));
    	} else {
    		for (int i = 0; i < root.children.size(); i++)
    			rec_evalVars((FormulaTreeNode)root.children.get(i));
    	}
    }

    /**
     * Resets ids, node count, references, node cache and id lists before building, so nothing from
     * an earlier tree remains; the symbol table is kept, so variable values survive a rebuild.
     */
    void buildTree(Vector eqnStack) {
        nextId = 0; // Reset node ID # assignments.
        numNodes = 0;
        varRefs = new Hashtable();
        this.eqnStack = eqnStack;
        nodeHash = new Hashtable();
        varList = new Vector();
        constList = new Vector();
        // The last element of the stack is the root, and createSubtree pops the rest of it
        // recursively.
        eqnRoot = createSubtree(eqnStackPop());
        this.eqnStack = null;
        nextId = 0; // Reset node IDs again so another tree doesn't conflict
					// with this one.
    }

	// Use an already built tree.
    void loadTree(FormulaTreeNode realRoot) {
        // The cache and id lists are cleared, and the supplied tree keeps the ids it already has.
        nextId = 0;
        nodeHash = new Hashtable();
        varList = new Vector();
        constList = new Vector();
        eqnRoot = realRoot;
        eqnStack = null;
    }

    // Recursive routine to create the tree.  
    private FormulaTreeNode createSubtree(FormulaTreeNode tmpRoot) {
        // Each node pops its own operands off eqnStack, the right operand first. addChild inserts
        // at index 0, so the left operand ends up as child 0. Ids run against reading order:
        // right subtree, then the operator, then the left subtree.
        switch (tmpRoot.type) {
            // Binary operators get their id between the ids of their two operands. For a - b with
            // the stack [a, b, -], the ids come out b=0, -=1, a=2.
            case FormulaTreeNode.PLUS:    // +
            case FormulaTreeNode.MINUS:    // -
            case FormulaTreeNode.TIMES:    // *
            case FormulaTreeNode.DIV:    // /
            case FormulaTreeNode.POWER:    // ^
                // binary op
                tmpRoot.addChild(createSubtree(eqnStackPop()));
                // Make this node in the tree an interior branch of the tree.
                tmpRoot.id = nextId++;
                // Needs to take 2 operands off stack
                tmpRoot.addChild(createSubtree(eqnStackPop()));
                break;
            // The operand is popped and numbered first, so in -a the operand has id 0 and the
            // minus has id 1.
            case FormulaTreeNode.UMINUS:    // unary minus
                tmpRoot.addChild(createSubtree(eqnStackPop()));
                tmpRoot.id = nextId++;
                break;
            // varRefs records the id about to be assigned, so each entry lists every place the
            // name occurs; addSymbol gives a new name the value 1.0.
            case FormulaTreeNode.VAR:    // variable
                Object obj = varRefs.get(tmpRoot.varName);
                if (obj == null) {
                    // Create a vector and add an int to it.
                    Vector entry = new Vector();
                    entry.add(new Integer(nextId));
                    varRefs.put(tmpRoot.varName, entry);
                } else {
                    // Add an int to the vector
                    ((Vector)obj).add(new Integer(nextId));
                }
                // Add a place in the symbol table.
                addSymbol(tmpRoot.varName);
                tmpRoot.id = nextId++;
                varList.add(0, new Integer(tmpRoot.id));
                varConstList.add(0, new Integer(tmpRoot.id));
                break;
            // Constants are numbered as leaves and their ids are put at the front of constList.
            case FormulaTreeNode.CONST:    // constant
                tmpRoot.id = nextId++;
                constList.add(0, new Integer(tmpRoot.id));
                varConstList.add(0, new Integer(tmpRoot.id));
                break;
            // The id lands in the middle of the arguments. With 1 argument the test i == 1/2 - 1 =
            // -1 never holds, so the id is assigned after the loop; with 5 arguments it comes
            // after the second one (i == 1); with an even count n it comes after argument n/2.
            case FormulaTreeNode.BUILT_IN_FUNCTION:    // built-in function
                tmpRoot.id = -1;   // Unassigned.
                // Assign the node's id in the middle of its arguments.
                for (int i = 0; i < numArgs[tmpRoot.funcID]; i++) {
                    tmpRoot.addChild(createSubtree(eqnStackPop()));
                    if ((numArgs[tmpRoot.funcID] % 2 == 1 && i == numArgs[tmpRoot.funcID] / 2 - 1) ||
                        (numArgs[tmpRoot.funcID] % 2 == 0 && i == numArgs[tmpRoot.funcID] / 2))
                        tmpRoot.id = nextId++;
                }
                // The -1 sentinel makes sure every function node receives an id even when no loop
                // step assigned one.
                if (tmpRoot.id == -1)
                    tmpRoot.id = nextId++;
                break;

            // The number of arguments popped comes from the function object itself rather than
            // from the built-in table.
            case FormulaTreeNode.CUSTOM_FUNCTION:    // user function
                tmpRoot.id = -1;   // Unassigned.
                for (int i = 0; i < tmpRoot.customFunc.numArgs; i++) {
                    tmpRoot.addChild(createSubtree(eqnStackPop()));
                    if ((numArgs[tmpRoot.funcID] % 2 == 1 && i == numArgs[tmpRoot.funcID] / 2 - 1) ||
                        (numArgs[tmpRoot.funcID] % 2 == 0 && i == numArgs[tmpRoot.funcID] / 2))
                        tmpRoot.id = nextId++;
                }
                if (tmpRoot.id == -1)
                    tmpRoot.id = nextId++;
                break;
            case FormulaTreeNode.FACT:    // !
                // The operand precedes the "!" in reading order, so it takes the higher id.
                tmpRoot.id = nextId++;
                tmpRoot.addChild(createSubtree(eqnStackPop()));
                break;
            // This node type takes three children, and the node's id is assigned after the first
            // one.
            case FormulaTreeNode.PAREN:    // ()
                tmpRoot.addChild(createSubtree(eqnStackPop()));
                tmpRoot.id = nextId++;
                tmpRoot.addChild(createSubtree(eqnStackPop()));
                tmpRoot.addChild(createSubtree(eqnStackPop()));
                break;
            // Bracket tokens become leaves that take an id but have no children.
            case FormulaTreeNode.LPAREN:    // (
            case FormulaTreeNode.RPAREN:    // )
                tmpRoot.id = nextId++;
                break;
            case FormulaTreeNode.E:    // e
                tmpRoot.id = nextId++;
                break;
            case FormulaTreeNode.PI:    // pi
                tmpRoot.id = nextId++;
                break;
            // Other node types get no new id here and keep whatever id they had.
            default:
                break;
        }
        // Every node is counted, including ones from the default branch.
        numNodes++;
        return tmpRoot;
    }

    private FormulaTreeNode eqnStackPop() {
        // Removes the last element; Vector.remove throws ArrayIndexOutOfBoundsException when the
        // stack runs out, such as when an operator lacks operands.
        return (FormulaTreeNode)(eqnStack.remove(eqnStack.size() - 1));
    }

    // Add a symbol to the table.
    private void addSymbol(String var) {
        // Initialize to a non-zero value so interim evaluations, before the
        // real values are assigned, don't divide by zero.
        if (symbolTable.get(var) == null)
            symbolTable.put(var, new Double(1.0));
    }

    // Returns TRUE if the node at the current point and all subnodes are
    // constants.
    private boolean optimize(FormulaTreeNode root) {
        // Only CONST leaves count as constant. Variables and the e and pi nodes are leaves that
        // are never folded.
        if (root.children.size() == 0) {
            // Leaves are marked valid so eval never calls optimize on them again.
            root.subTreeValid = true;
            if (root.type == FormulaTreeNode.CONST) {
                root.subTreeConstant = true;
                root.subTreeValid = true;
                root.subTreeVal = root.constVal;
                return true;
            } else {
                root.subTreeConstant = false;
                root.subTreeValid = true;
                return false;
            }
        }

        // Interior node: constant only if all children are constant.
        boolean is_constant = true;
        // All children are visited even after one turns out not to be constant, so the cache flags
        // are set for the whole subtree in a single pass.
        for (int i = 0; i < root.children.size(); i++) {
            if (!(optimize((FormulaTreeNode)root.children.get(i))))
                is_constant = false;
        }
        // integ runs up to the main variable, so it is never constant.
        if (root.type == FormulaTreeNode.BUILT_IN_FUNCTION && root.varName.compareTo("integ") == 0)
            is_constant = false;
        // do_opt is turned off for this evaluation because root is not yet marked valid, and eval
        // with do_opt on would call optimize on root again without end.
        if (is_constant) {
            double ret = Double.NaN;
            // Evaluate at point 0; could be anywhere.
            boolean savedDoOpt = do_opt;
            do_opt = false;
            try {
                // A failure is cached as NaN, so a constant subtree such as 1/0 makes later
                // evaluations return NaN instead of throwing DIVIDE_BY_ZERO.
                ret = eval(root, 0.0);
            } catch(FormulaEvaluationException fe) {
                // Leave the value as NaN.
            }
            // The earlier setting is restored, so a caller that had turned optimization off is not
            // affected.
            do_opt = savedDoOpt;
            root.subTreeVal = ret;
            root.subTreeConstant = true;
            root.subTreeValid = true;
            return true;
        }
        root.subTreeValid = true;
        root.subTreeConstant = false;
        return false;
    }
    
    // Kick off a recursive evaluation process.
    private double eval(FormulaTreeNode root, double indepVar) throws FormulaEvaluationException {
        // Use the cached value of a constant subtree.
        if (do_opt) {
	        // The first evaluation of a node runs optimize over its subtree; after that, only the
	        // cached flags are read. Non-main VAR nodes are never constant, so changes to the
	        // symbol table are still seen.
	        if (!root.subTreeValid)
	            optimize(root);
	        if (root.subTreeConstant)
	            return root.subTreeVal;
        }
        switch (root.type) {
            case FormulaTreeNode.PLUS:    // +
                return eval((FormulaTreeNode)(root.children.get(0)), indepVar) +
                       eval((FormulaTreeNode)(root.children.get(1)), indepVar);
            case FormulaTreeNode.MINUS:    // -
                return eval((FormulaTreeNode)(root.children.get(0)), indepVar) -
                       eval((FormulaTreeNode)(root.children.get(1)), indepVar);
            case FormulaTreeNode.TIMES:    // *
                return eval((FormulaTreeNode)(root.children.get(0)), indepVar) *
                       eval((FormulaTreeNode)(root.children.get(1)), indepVar);
            case FormulaTreeNode.DIV:    // /
                // The denominator is evaluated first, so an exact zero throws before the numerator
                // is computed.
                double x = eval((FormulaTreeNode)(root.children.get(1)), indepVar);
                if (x == 0)
                    throw new FormulaEvaluationException(Formula.DIVIDE_BY_ZERO);
                return eval((FormulaTreeNode)(root.children.get(0)), indepVar) /
                       x;
            case FormulaTreeNode.POWER:    // ^
            	FormulaTreeNode ftn = root.getChild(0);
            	// A literal negative base is treated as the negation of the power: -2^2 gives
            	// -(2^2) = -4, and -8^(1/3) gives about -2.
            	if (ftn.type == FormulaTreeNode.CONST && ftn.constVal < 0) {
            		return -1*Math.pow(-ftn.constVal, eval(root.getChild(1), indepVar));
            	}
                // Every other power goes through doPow, which also handles bases that are not
                // positive.
                return doPow(root, indepVar);
            case FormulaTreeNode.UMINUS:    // unary minus
                // Subtracting from 0.0 negates the operand's value.
                return 0.0 - eval((FormulaTreeNode)(root.children.get(0)), indepVar);
            case FormulaTreeNode.CONST:    // constant
                return root.constVal;
            case FormulaTreeNode.VAR:    // variable
            	// The main variable takes the value passed in; other variables are read through
            	// getVariable, which creates a missing name at 0.0.
            	if (root.varName.equals(mainVariable)) {
            		return indepVar;
            	} else {
            		return getVariable(root.varName);
            	}
            case FormulaTreeNode.BUILT_IN_FUNCTION:    // built-in function
                // Built-in functions are chosen by comparing the node's name string; each branch
                // evaluates its arguments itself.
                if (root.varName.compareTo("sin") == 0) {
                    return Math.sin(eval((FormulaTreeNode)(root.children.get(0)), indepVar));
                } else if (root.varName.compareTo("cos") == 0) {
                    return Math.cos(eval((FormulaTreeNode)(root.children.get(0)), indepVar));
                } else if (root.varName.compareTo("sec") == 0) {
                    // An exact zero cosine gives positive infinity instead of dividing, whatever
                    // the sign of the neighbouring values.
                    double seccee = Math.cos(eval((FormulaTreeNode)(root.children.get(0)), indepVar));
                    if (seccee == 0)
                        return Double.POSITIVE_INFINITY;
                    return 1.0/seccee;
                } else if (root.varName.compareTo("csc") == 0) {
                    // csc works the same way with sine: an exact zero sine gives positive
                    // infinity.
                    double cossee = Math.sin(eval((FormulaTreeNode)(root.children.get(0)), indepVar));
                    if (cossee == 0)
                        return Double.POSITIVE_INFINITY;
                    return 1.0/cossee;
                } else if (root.varName.compareTo("fac") == 0) {
                    // A negative argument throws before FormulaMath.fac is called.
                    double x1 = eval((FormulaTreeNode)(root.children.get(0)), indepVar);
                    if (x1 < 0)
                        throw new FormulaEvaluationException(Formula.NEGATIVE_FACTORIAL);
                    return FormulaMath.fac(x1);
                } else if (root.varName.compareTo("tan") == 0) {
                    // Math.tan gives NaN for an infinite or NaN argument, and that case is
                    // reported as an error here.
                    double tangee = Math.tan(eval((FormulaTreeNode)(root.children.get(0)), indepVar));
                    if (Double.isNaN(tangee))
                        throw new FormulaEvaluationException(Formula.INFINITE_FUNCTION);
                    return tangee;
                } else if (root.varName.compareTo("cot") == 0) {
                    // cot is 1/tan; a NaN tangent or an exact zero tangent throws instead of
                    // returning a value.
                    double cottangee = Math.tan(eval((FormulaTreeNode)(root.children.get(0)), indepVar));
                    if (Double.isNaN(cottangee) || cottangee == 0)
                        throw new FormulaEvaluationException(Formula.INFINITE_FUNCTION);
                    return 1.0/cottangee;
                } else if (root.varName.compareTo("exp") == 0) {
                    return (Math.exp(eval((FormulaTreeNode)(root.children.get(0)), indepVar)));
                } else if (root.varName.compareTo("ln") == 0) {
                    // Math.log returns NaN for negative input and negative infinity for 0 rather
                    // than throwing, unlike log below.
                    return (Math.log(eval((FormulaTreeNode)(root.children.get(0)), indepVar)));
                } else if (root.varName.compareTo("sinh") == 0) {
                    double z = eval((FormulaTreeNode)(root.children.get(0)), indepVar);
                    // sinh and cosh are computed directly from exponentials.
                    return (Math.exp(z) - Math.exp(0.0 - z)) / 2.0;
                } else if (root.varName.compareTo("cosh") == 0) {
                    double z = eval((FormulaTreeNode)(root.children.get(0)), indepVar);
                    return (Math.exp(z) + Math.exp(0.0 - z)) / 2.0;
                } else if (root.varName.compareTo("tanh") == 0) {
                    double z = eval((FormulaTreeNode)(root.children.get(0)), indepVar);
                    // For finite z this sum is positive, so the check only guards against an
                    // unusual result.
                    double dd = Math.exp(z) + Math.exp(0.0 - z);
                    if (dd == 0)
                        throw new FormulaEvaluationException("Taking tanh of " + z + "!");
                    return (Math.exp(z) - Math.exp(0.0 - z)) / dd;
                } else if (root.varName.compareTo("log") == 0) {
                    double z = eval((FormulaTreeNode)(root.children.get(0)), indepVar);
                    // Base-10 logarithm as a ratio of natural logs; zero or negative input throws
                    // NEGATIVE_LOG.
                    if (z <= 0)
                        throw new FormulaEvaluationException(Formula.NEGATIVE_LOG);
                    return Math.log(z) / Math.log(10);
                } else if (root.varName.compareTo("sqrt") == 0) {
                    double z = eval((FormulaTreeNode)(root.children.get(0)), indepVar);
                    if (z < 0)
                        throw new FormulaEvaluationException(Formula.NEGATIVE_SQUARE_ROOT);
                    return Math.sqrt(z);
                } else if (root.varName.compareTo("floor") == 0) {
                    return Math.floor(eval((FormulaTreeNode)(root.children.get(0)), indepVar));
                } else if (root.varName.compareTo("ceil") == 0) {
                    return Math.ceil(eval((FormulaTreeNode)(root.children.get(0)), indepVar));
                } else if (root.varName.compareTo("abs") == 0) {
                    return Math.abs(eval((FormulaTreeNode)(root.children.get(0)), indepVar));

                } else if (root.varName.compareTo("numinteg") == 0) {
                    // Child 0 is the integrand, child 1 names the variable of integration,
                    // children 2 and 3 are the limits and child 4 is the step. For a 0, b 1 and
                    // step 0.3, ceil(3.33) gives 4 left-edge rectangles at 0, 0.3, 0.6 and 0.9.
                    double sum = 0;
                    // Limits.  Everything should be done at x == indepVar
                    double a = eval((FormulaTreeNode)(root.children.get(2)), indepVar);
                    double b = eval((FormulaTreeNode)(root.children.get(3)), indepVar);
                    double step = eval((FormulaTreeNode)(root.children.get(4)), indepVar);
                    int steps = (int)Math.ceil((b - a) / step);
                    // Points are a, a+step, a+2*step, a+3*step, a+4*step...
                    String var = ((FormulaTreeNode)root.children.get(1)).varName;
                    // Calculate the integral using rectangles; restore the
                    // integration variable afterwards.
                    double vars_this_time = getVariable(var);
                    // The integrand reads the variable from the symbol table at each step;
                    // non-main VAR nodes are never folded, so they see each new value.
                    for (int k = 0; k < steps; k++) {
                        setVariable(var, (a + step * k));
                        sum += step * eval((FormulaTreeNode)(root.children.get(0)), indepVar);
                    }
                    // The saved value is put back so the integration leaves the symbol table as it
                    // found it.
                    setVariable(var, vars_this_time);
                    return (sum);
                } else if (root.varName.compareTo("asin") == 0) {
                    return (Math.asin(eval((FormulaTreeNode)(root.children.get(0)), indepVar)));
                } else if (root.varName.compareTo("acos") == 0) {
                    return (Math.acos(eval((FormulaTreeNode)(root.children.get(0)), indepVar)));
                } else if (root.varName.compareTo("atan") == 0) {
                    return (Math.atan(eval((FormulaTreeNode)(root.children.get(0)), indepVar)));

                } else if (root.varName.compareTo("saw") == 0) {
                    // Fractional part of the argument, which is evaluated twice: 2.7 gives 0.7 and
                    // -0.3 gives 0.7.
                    return (
                        eval((FormulaTreeNode)(root.children.get(0)), indepVar) -
                        Math.floor(eval((FormulaTreeNode)(root.children.get(0)), indepVar))
                    );
                } else if (root.varName.compareTo("step") == 0) {
                    return (SMath.stepf(eval((FormulaTreeNode)(root.children.get(0)), indepVar)));
                } else if (root.varName.compareTo("diff") == 0) {
                    // Central difference around the current main-variable value; only the main
                    // variable is shifted, and other variables keep their table values.
                    double dx = DELTA;
                    double x1 = eval((FormulaTreeNode)(root.children.get(0)), indepVar+dx);
                    double x2 = eval((FormulaTreeNode)(root.children.get(0)), indepVar-dx);
                    double dy = x1 - x2;
                    return dy/(2*dx);
                } else if (root.varName.compareTo("sign") == 0) {
                    return (SMath.sign(eval((FormulaTreeNode)(root.children.get(0)), indepVar)));
                } else if (root.varName.compareTo("square") == 0) {
                    // Applies SMath.sign to the sine of the argument.
                    return (SMath.sign(Math.sin(eval((FormulaTreeNode)(root.children.get(0)), indepVar))));
                } else if (root.varName.compareTo("ppo") == 0) {
                    return (SMath.ppo(eval((FormulaTreeNode)(root.children.get(0)), indepVar)));
                } else if (root.varName.compareTo("round") == 0) {
                    // Math.round returns a long, which is widened back to double; halves round up,
                    // so 2.5 gives 3 and -2.5 gives -2.
                    return (Math.round(eval((FormulaTreeNode)(root.children.get(0)), indepVar)));
                } else if (root.varName.compareTo("integ") == 0) {
                    // Midpoint sum from 0 to the main variable's value with width 0.001, sampling
                    // at 0.0005, 0.0015 and so on. For 0.003 there are three rectangles. The
                    // argument is evaluated with each midpoint as the main-variable value, costing
                    // about 1000 evaluations per unit.
                    double sum = 0.0;
                    double toNum = indepVar;
                    // Set limits for i in case toNum < 0.
                    double i = toNum > 0 ? 0.0005 : -0.0005;    // Default to midpoint riemann

                    // Values closer to 0 than one strip give 0 without sampling.
                    if (Math.abs(toNum) < 0.001) return 0;
                    if (toNum > 0) {
                    	while (i < toNum) {
                            sum += 0.001 *
                                   eval((FormulaTreeNode)(root.children.get(0)), i);
                            i += 0.001;
                        }
                    } else {
                    	// For a negative upper limit the midpoints step downward and each term is
                    	// subtracted, so the integral changes sign as expected.
                    	while (i > toNum) {
                            sum -= 0.001 *
                                   eval((FormulaTreeNode)(root.children.get(0)), i);
                            i -= 0.001;
                        }
                    }
                    return (sum);
                } else {
                    // A name with no matching branch is reported as an internal error.
                    throw new FormulaEvaluationException("Internal error (bad function \"" + root.varName + "\")");
                }
            case FormulaTreeNode.CUSTOM_FUNCTION:    // user function
                // Initialize the array that will hold the arguments of the function.
                double args[] = new double[root.customFunc.numArgs];
                for (int k = 0; k < root.customFunc.numArgs; k++) {
                    args[k] = eval((FormulaTreeNode)(root.children.get(k)), indepVar);
                }
                return root.customFunc.function(args);
            case FormulaTreeNode.FACT: //factorial
                // The factorial operator follows the same rule as the fac function: a negative
                // operand throws.
                double x1 = eval((FormulaTreeNode)(root.children.get(0)), indepVar);
                if (x1 < 0)
                    throw new FormulaEvaluationException(Formula.NEGATIVE_FACTORIAL);
                return FormulaMath.fac(x1);
            case FormulaTreeNode.PAREN:    // ()
                // Only child 1 carries the enclosed expression; the other two children are never
                // evaluated.
                return eval((FormulaTreeNode)(root.children.get(1)), indepVar);
            case FormulaTreeNode.E:    // e
                return Math.E;
            case FormulaTreeNode.PI:    // pi
                return Math.PI;
            default:
                // Any node type not listed above makes evaluation fail.
                throw new FormulaEvaluationException("Internal error (invalid node type " + root.type + ")");
        }
    }
    
    // Dump the symbol table stuff.
    void dumpSymbolTable() {
        System.out.println(symbolTable.toString());
    }

    // Context used during string creation.
    private String tsString = "";
    /**
     * The rendered text is built in this field, so two renderings must not run at the same time on
     * one evaluator.
     */
    private boolean useFractions = false;

    private void accumString(String str) {
        // Each call concatenates, so rendering time grows with the square of the text length.
        tsString = tsString + str;    
    }

    /**
     * Walker callback that renders a node and recurses through visitChild, appending to tsString;
     * it is started from toString with the root.
     */
    public void visitNode(FormulaTreeNode n) {
        switch (n.getType()) {
            case FormulaTreeNode.CONST:    // constant
            	// With fractions on, the node's text is parsed as a Double and passed to
            	// SMath.convert_to_fraction; if either step fails, the decimal text is kept.
            	String s = n.toString();
                if (useFractions) {
                    Double d1 = new Double(1.0);
                    boolean conversionOK = true;
                    try {
                        d1 = new Double(n.toString());
                    } catch (NumberFormatException nfe) {
                        conversionOK = false;
                    }
                    if (conversionOK) {
                        try {
                            LongFraction lf = SMath.convert_to_fraction(d1, 0);
                            s = lf.toString();
                        } catch (DecimalsException de) {}
                    }
                }
                accumString(s);
                break;
            case FormulaTreeNode.VAR:    // variable
                accumString(n.toString());
                break;
            case FormulaTreeNode.BUILT_IN_FUNCTION:    // built-in function
            case FormulaTreeNode.CUSTOM_FUNCTION:    // user function
                accumString(n.toString());  // Function name
                accumString("(");
                // Arguments are written in child order and separated by commas.
                for (int i = 0; i < n.getNumChildren(); i++) {
                    n.visitChild(this, i);
                    if (i < n.getNumChildren() - 1)
                        accumString(",");
                }
                accumString(")");
                break;
            // Operands of + and - are written without added parentheses.
            case FormulaTreeNode.PLUS:    // +
            case FormulaTreeNode.MINUS:    // -
                n.visitChild(this, 0);
                accumString(n.toString());
                n.visitChild(this, 1);
                break;
            case FormulaTreeNode.DIV:    // /
            case FormulaTreeNode.TIMES:    // *
            case FormulaTreeNode.POWER:    // ^
            	// Parenthesize compound operands.
            	if (n.getChild(0).getNumChildren() == 0) {
            		n.visitChild(this, 0);
            	} else {
            		accumString("(");
            		n.visitChild(this, 0);
            		accumString(")");
            	}
                accumString(n.toString());
                if (n.getChild(1).getNumChildren() == 0) {
                    n.visitChild(this, 1);
                } else {
                    accumString("(");
                    n.visitChild(this, 1);
                    accumString(")");
                }
                break;
            case FormulaTreeNode.UMINUS:    // unary minus
                // The sign is written first, followed by the operand, which is parenthesized when
                // it is compound.
                accumString(n.toString());
                // Parenthesize a compound operand.
                if (n.getChild(0).getNumChildren() == 0) {
                    n.visitChild(this, 0);
                } else {
                    accumString("(");
                    n.visitChild(this, 0);
                    accumString(")");
                }
                break;
            case FormulaTreeNode.FACT:    // !
                // A compound operand of ! is parenthesized so the ! applies to the whole operand.
                if (n.getChild(0).getNumChildren() == 0) {
            		n.visitChild(this, 0);
            	} else {
            		accumString("(");
            		n.visitChild(this, 0);
            		accumString(")");
            	}
                accumString(n.toString());
                break;
            case FormulaTreeNode.PAREN:    // ()
                // Only child 1, the enclosed expression, is rendered, with the parentheses written
                // explicitly.
                accumString("(");
                n.visitChild(this, 1);
                accumString(")");
                break;
            case FormulaTreeNode.PI:    // pi
                accumString(n.toString());
                break;
            case FormulaTreeNode.E:    // e
                accumString(n.toString());
                break;
            default:
                // Unknown node types are shown as "???" instead of failing.
                accumString("???");
        }
    }

    public String toString() {
        // State is reset on each call so output from an earlier rendering does not leak in;
        // fractions are always off here.
        useFractions = false;
        tsString = "";
        visitNode(eqnRoot);
        return tsString;
    }

    String toString(boolean showFractions) {
        // Same as toString(), except the caller chooses whether constants are shown as fractions.
        useFractions = showFractions;
        tsString = "";
        visitNode(eqnRoot);
        return tsString;
    }

    String toOriginalString() {
        return rec_toOriginalString(eqnRoot);
    }

    // Rebuild the formula from the real strings of the nodes, placing each
    // operator before the first child whose id is lower than its own.
    private String rec_toOriginalString(FormulaTreeNode n) {
        // Rebuilds the text from each node's real string. For a - b with children a (id 2) then b
        // (id 0) under - (id 1), a is written first, then b is the first child with a lower id, so
        // "-" goes before it and the result is "a-b".
        if (n.type == FormulaTreeNode.PAREN) {    // ()
            return "(" + rec_toOriginalString(n.getChild(1)) + ")";
        } else if (n.type == FormulaTreeNode.FACT) {    // !
            // A factorial's operand has the higher id, so the id rule would misplace "!", and it
            // is appended here instead.
            return rec_toOriginalString(n.getChild(0)) + "!";
        } else if ((n.type == FormulaTreeNode.BUILT_IN_FUNCTION || n.type == FormulaTreeNode.CUSTOM_FUNCTION) && n.children.size() > 1) {    // name(arg,arg,...)
            // Functions with several arguments are always written as name(arg,arg,...), whatever
            // the ids are.
            String ret = n.getRealString() + "(";
            for (int i = 0; i < n.children.size(); i++)
                ret += (i == 0 ? "" : ",") + rec_toOriginalString(n.getChild(i));
            return ret + ")";
        }
        String ret = "";
        boolean foundLeftArg = false;
        for (int i = 0; i < n.children.size(); i++) {
            if (n.getChild(i).id < n.id && !foundLeftArg) {
                // A node whose real string is "[[*]]" writes no text of its own, only its
                // children.
                if (!n.getRealString().equals("[[*]]")) {
                    if (n.flagged) ret += "_";
                    ret += n.getRealString();
                }
                foundLeftArg = true;
            }
            ret += rec_toOriginalString(n.getChild(i));
        }
        // Leaves write their own text, with an underscore first if they are flagged.
        if (n.children.size() == 0) {
            if (n.flagged) ret += "_";
            ret += n.getRealString();
        }
        // If no child had a lower id, the node's text goes before all of its children, and a
        // flagged node's underscore is added at the end of the result.
        if (!foundLeftArg && n.children.size() != 0) {
            ret = n.getRealString() + ret;
            if (n.flagged) ret += "_";
        }
	    return ret;
    }
    
    String getTree(boolean displayIds) {
        // Returns the same text that printTree writes to standard output.
        return printSubtree(eqnRoot, displayIds);
    }

    void printTree(boolean dumpIds) {
        System.out.println(printSubtree(eqnRoot, dumpIds));
    }
    
    /**
     * printSubtree indexes this array by node type for every node that is not a variable, constant
     * or function; it has 22 entries, so a larger type number throws.
     */
    private String typeArray[] = {"<NONE>", "+", "-", "*", "/",
                                "^", "!-", "", "", "",
                                "", "", "", "",
                                "ROOT", "!", "()", "(", ")", "", "E", "PI"};

    /**
     * Writes a prefix form in which each node with children becomes "(op child child)" and ids are
     * shown as "[n]" when asked, for example "(+[1] a[2] b[0])".
     */
    private String printSubtree(FormulaTreeNode t, boolean doNodeIds) {
        String s = "";
        if (t.children.size() > 0) {
            s = "(" + s;
        }
        if (t.type == FormulaTreeNode.VAR) {
            s = s + t.varName;
        } else if (t.type == FormulaTreeNode.CONST) {
			s = s + t.constVal;
        } else if (t.type == FormulaTreeNode.BUILT_IN_FUNCTION || t.type == FormulaTreeNode.CUSTOM_FUNCTION) {
        	s = s + t.varName;
        } else {
            s = s + typeArray[t.type];
        }
        if (doNodeIds)
            s = s + "["+t.id+"]";
        if (t.children.size() > 0) {
            s = s + " ";
        }
        for (int i = 0; i < t.children.size(); i++) {
            FormulaTreeNode n = (FormulaTreeNode)t.children.get(i);
            s = s + printSubtree(n, doNodeIds);
            if (i < t.children.size() - 1) {
                s = s + " ";
            }
        }
        if (t.children.size() > 0) {
            s = s + ")";
        }
        return s;
    }

    void dumpState() {
        // Prints the main variable, the tree with ids when one exists, and then the symbol table.
        System.out.println("Main variable: " + mainVariable);
        if (eqnRoot != null)
            printTree(true);
        dumpSymbolTable();
    }

    // Return the real string of every node, indexed by node id.
    String [] formulaToStrings() {
        // The index is the node id, so each slot holds that node's real string; an id with no node
        // gets "".
        String strs[] = new String[numNodes];
        for (int i = 0; i < numNodes; i++) {
            FormulaTreeNode root = getNode(i);
            if (root != null) {
                strs[i] = root.getRealString();
            } else {
                strs[i] = "";
            }
        }
        return strs;
    }

    /**
     * Gives the same count that formulaToStrings uses as its array size.
     */
    int getNumNodes() {
        return numNodes;
    }

	// Run the walker on the children of a given node.
	boolean visitChildren(int id, FormulaTreeWalker tw) {
        // Visits only the direct children, not deeper nodes; it returns false for a null walker or
        // an id not found in the tree.
        if (tw == null) return false;
		FormulaTreeNode root = findNode(id, eqnRoot);
        if (root == null) return false;
		for (int i = 0; i < root.children.size(); i++) {
            tw.visitNode((FormulaTreeNode)root.children.get(i));
        }
        return true;
	}

    // Walk the entire tree in the given order, visiting each node with the walker.
    void walkTree(FormulaTreeWalker tw, int type) {
        // A null walker is ignored; eqnRoot must be set.
        if (tw == null)
            return;
        rec_walkTree(tw, eqnRoot, type);
    }

    private void rec_walkTree(FormulaTreeWalker tw, FormulaTreeNode root, int type) {
        if (type == PREORDER) {
            tw.visitNode(root);
            for (int i = 0; i < root.children.size(); i++)
                rec_walkTree(tw, (FormulaTreeNode)root.children.get(i), type);
        } else if (type == POSTORDER) {
            for (int i = 0; i < root.children.size(); i++)
                rec_walkTree(tw, (FormulaTreeNode)root.children.get(i), type);
            tw.visitNode(root);
        } else if (type == INORDER) {
            // In-order visits a leaf once and visits an interior node just before its child at
            // index size/2: between the two children of a binary node, before the only child of a
            // unary node, and before child 2 of a five-argument function.
            if (root.children.size() == 0)
                tw.visitNode(root);
            for (int i = 0; i < root.children.size(); i++) {
                if (i == root.children.size() / 2)
                    tw.visitNode(root);
                rec_walkTree(tw, (FormulaTreeNode)root.children.get(i), type);
            }
        }
    }
    
    /**
     * Cache from id to node for getNode; it is cleared whenever ids are reassigned or nodes are
     * merged.
     */
    private Hashtable nodeHash;
    
    // Returns null if the node is not found.  Found nodes are cached by id.
    FormulaTreeNode getNode(int id) {
        // Only nodes that are found are cached, so a missing id searches the whole tree again each
        // time.
        Integer nid = new Integer(id);
        FormulaTreeNode n = (FormulaTreeNode)nodeHash.get(nid);
        if (n == null) {
            n = findNode(id, eqnRoot);
            if (n == null)
                return null;
            nodeHash.put(nid, n);
            return n;
        }
        return n;
    }

    FormulaTreeNode getRootNode() {
        return eqnRoot;
    }
    
    /**
     * Looks only at the root. It is true when the root is a power whose base is a negative
     * literal, a unary minus over a literal, or parentheses around either; a power further down
     * never counts.
     */
    boolean isNegativeBase() {
    	// special case for negative (literal) base
    	if (eqnRoot.type == FormulaTreeNode.POWER) {    // ^
    		FormulaTreeNode n = eqnRoot.getChild(0);
    		if (n.type == FormulaTreeNode.CONST && n.constVal < 0)
    			return true;
    		if (n.type == FormulaTreeNode.UMINUS) {    // unary minus
    			if (n.getChild(0).getType() == FormulaTreeNode.CONST)
    				return true;
    			else
    				return false;
    		}

    		if (n.type == FormulaTreeNode.PAREN) {    // ()
    			FormulaTreeNode nn = n.getChild(1);
    			if (nn.type == FormulaTreeNode.CONST && nn.constVal < 0)
    				return true;
    			if (nn.type == FormulaTreeNode.UMINUS) {
    				if (nn.getChild(0).type == FormulaTreeNode.CONST)
    					return true;
    			}
    		}
    	}
        return false;
    }
    
    void foldUnaryMinus(boolean fold_coeffs) {
        // Walks the whole tree from the root; with fold_coeffs set, a negated power with a
        // constant base is folded too.
        rec_foldUnaryMinus(eqnRoot, fold_coeffs);
    }
    
    // Fold unary minus into a constant operand, or (if fold_coeffs) into the
    // constant base of a power.
    private void rec_foldUnaryMinus(FormulaTreeNode t, boolean fold_coeffs) {
        if (t.type == FormulaTreeNode.UMINUS) {    // unary minus
            FormulaTreeNode y = t.getChild(0);
            // The minus node becomes a single constant that takes the operand's id, flag and text
            // with "-" added; the operand is detached and given id -1, and the cache is cleared
            // because that id now maps to another object.
            if (y.type == FormulaTreeNode.CONST) {
                t.type = FormulaTreeNode.CONST;
                t.constVal = -y.constVal;
                t.flagged = y.flagged;
                t.id = y.id;
                y.id = -1;
                
                t.realString = "-" + y.realString;
                t.varName = y.varName;
                t.children.clear();
                nodeHash.clear();
                return;
            }
	    // Turns -(2^x) into a power with base -2, reusing the old power's children; eval's
	    // literal-negative-base branch then still gives -(2^x). The early return means the moved
	    // subtree is not searched for further folds.
	    if (fold_coeffs && y.type == FormulaTreeNode.POWER) {
		FormulaTreeNode z = y.getChild(0);
		if (z.type == FormulaTreeNode.CONST) {
                	t.type = FormulaTreeNode.POWER;
			z.constVal = -z.constVal;
                	t.flagged = y.flagged;
                	t.id = y.id;
                	y.id = -1;
			z.setRealString("-" + z.getRealString());
                	t.realString = y.realString;
                	t.varName = y.varName;
			t.children = y.children;
                	nodeHash.clear();
			return;
                }
	    
	    }
        }
        // Nodes that were not folded pass the search on to their children.
        Vector children = t.getChildren();
        for (int i = 0; i < children.size(); i++) {
            rec_foldUnaryMinus((FormulaTreeNode)children.get(i), fold_coeffs);
        }
    }
    
    // Cache of the last exponent converted to a fraction.
    private double old_exp_dec = 9.98e10;
    private LongFraction old_exp_frac = new LongFraction(56543, 7);
    
    /**
     * Limits the printed conversion error to the first failure for each evaluator.
     */
    boolean errorReported = false;

    // Power with a non-positive base: convert the exponent to a fraction and
    // use the parity of numerator and denominator to decide the sign.
    private double doPow(FormulaTreeNode t, double indepVar) throws FormulaEvaluationException {
        // A positive base goes straight to Math.pow. Otherwise the base must hold a variable,
        // found as its own type, its first child, or through isXInBase searching for the main
        // variable; a base without one is handed to oldpow.
        FormulaTreeNode xx = (FormulaTreeNode)t.children.get(0);
        FormulaTreeNode yy = (FormulaTreeNode)t.children.get(1);
        
        double a = 0, b = 0;
        boolean isFractional = false, aint = false, bint = false;
        double x = eval(xx, indepVar);

    	if (x > 0)
    		return Math.pow(x, eval(yy, indepVar));

        boolean xInBase = xx.type == FormulaTreeNode.VAR;
        if (!xInBase && xx.children.size() > 0 && 
                ((FormulaTreeNode)xx.children.get(0)).type == FormulaTreeNode.VAR) {
            xInBase = true;
        }
        boolean usingNewTree = false;
        if (!xInBase) {
            usingNewTree = true;
            xInBase = isXInBase(xx);
        }
        if (!xInBase && usingNewTree) {
            return oldpow(t, indepVar);
        }

    	// Parentheses around the exponent are unwrapped so a fraction inside them is still
    	// recognised.
    	while (yy.type == FormulaTreeNode.PAREN)
    		yy = yy.getChild(1);
    	// A fraction exponent must have constants as both numerator and denominator, or oldpow
    	// takes over. Integers are judged against floor, so 3.000001 counts as one and 2.999999
    	// does not.
    	if (yy.type == FormulaTreeNode.DIV) {
            FormulaTreeNode y1 = (FormulaTreeNode)yy.children.get(1); // denominator
            FormulaTreeNode y0 = (FormulaTreeNode)yy.children.get(0); // numerator
            while (y0.getType() == FormulaTreeNode.PAREN)
                y0 = y0.getChild(1);
            while (y1.getType() == FormulaTreeNode.PAREN)
                y1 = y1.getChild(1);
            if (y0.getType() != FormulaTreeNode.CONST ||
                    y1.getType() != FormulaTreeNode.CONST) {
                return oldpow(t, indepVar);
            }
            
            a = eval((FormulaTreeNode)(yy.children.get(0)), indepVar);
            b = eval((FormulaTreeNode)(yy.children.get(1)), indepVar);
            if (Math.abs(a - Math.floor(a)) < 1e-5) aint = true; 
            if (Math.abs(b - Math.floor(b)) < 1e-5) bint = true;
            isFractional = true;
        } else if (yy.type != FormulaTreeNode.CONST) {
            return Math.pow(x, eval(yy, indepVar));
        }
        
        // Now if x is negative (sq rooting/whatever), handle that.
        double y = eval(yy, indepVar);
        // An infinite exponent gives NaN before any fraction conversion is tried.
        if (y == Double.POSITIVE_INFINITY || y == Double.NEGATIVE_INFINITY) {
            return Double.NaN;
        }
        
        // Need to clean y and convert to exact fraction.
        if (!isFractional || !aint || !bint) {
            y = eliminateRoundoff(y, -5);
        }
        LongFraction lf = new LongFraction(0, 1);
        // Integer numerator and denominator are used directly, so x^(2/3) becomes 2/3 without any
        // decimal conversion.
        if (isFractional && aint && bint)
            lf = new LongFraction(Math.round(a), Math.round(b));
        else {
            if (Math.abs(y - old_exp_dec) < 1e-5) {
                lf = new LongFraction(old_exp_frac.returnNumerator(), old_exp_frac.returnDenominator());
            } else {
                // If the conversion fails, nothing is cached and Math.pow is used as is. It gives
                // NaN for a negative base with a non-integer exponent.
                try {
	            lf = SMath.convert_to_fraction(y, 0);
	        } catch (DecimalsException de) {
                    if (!errorReported) {
                        System.out.println("ERROR: Cannot convert " + y + " to a fraction.");
		        System.out.println(de.getMessage());
		        de.printStackTrace();
                        errorReported = true;
                    }
                    return Math.pow(x, y);
                }
                // The converted fraction is copied into the cache, so later changes to lf do not
                // alter the cached value.
                old_exp_dec = y;
                old_exp_frac = new LongFraction(lf.returnNumerator(), lf.returnDenominator());
            }
        }
        // Reducing first makes the parity tests correct: 2/6 would have two even parts, but
        // reduced to 1/3 it gives a negative real result.
        lf.reduce();
        
        double z = 0;
        if (!xInBase) {
            // Negative base: odd denominator gives a negative result, else NaN.
            z = Math.pow(Math.abs(x), y);
            if (x >= 0)
                return z;
            if (!isEven(lf.returnDenominator()))
                return -1*z;
            // else
            return Double.NaN;
        }
        // The sign comes from the parts of the reduced fraction. An even numerator over an odd
        // denominator is positive: (-8)^(2/3) = 4. Odd over odd is negative: (-8)^(1/3) = -2. An
        // even denominator gives NaN: (-4)^(1/2).
        z = Math.pow(Math.abs(x), y);
        if (x >= 0) // >= 0
        {
            return z;
        }
        else if (isEven(lf.returnNumerator()) && !isEven(lf.returnDenominator())) // <0
        {
            return z;
        }
        else if (!isEven(lf.returnNumerator()) && !isEven(lf.returnDenominator()))
        {
            return -1 * z;
        }
        else
        {   // <0
            return Double.NaN;
        }
    }

    // Fallback used by doPow when the exponent is not a constant fraction.
    private double oldpow(FormulaTreeNode t, double indepVar) throws FormulaEvaluationException {
        // Handles bases without a variable and fraction exponents whose parts are not both
        // constants. The parts count as integers only when an int cast leaves them unchanged.
        FormulaTreeNode xx = (FormulaTreeNode)t.children.get(0);
        FormulaTreeNode yy = (FormulaTreeNode)t.children.get(1);
        
        double a = 0, b = 0;
        boolean aint = false, bint = false;
        boolean plainPow = false;
        double x = eval(xx, indepVar);
        while (yy.type == FormulaTreeNode.PAREN)
            yy = yy.getChild(1);
        if (yy.type == FormulaTreeNode.DIV) {
            a = eval((FormulaTreeNode)(yy.children.get(0)), indepVar);
            b = eval((FormulaTreeNode)(yy.children.get(1)), indepVar);
            if ((int)a == a) aint = true;
            if ((int)b == b) bint = true;

            // A zero or even integer denominator, a positive base, or a part that is not an
            // integer all fall back to plain Math.pow.
            if (bint && b % 2 == 0) plainPow = true;
            if (x > 0 || !aint || !bint) plainPow = true;
        } else {
            plainPow = true;
        }
        if (plainPow) {
            return Math.pow(x, eval(yy, indepVar));
        }
        // Negative base with an odd integer denominator: take the real root.
        return Math.pow(-1.0 * Math.pow(Math.abs(x), 1.0 / b), a);
    }

    /**
     * Also works for negative values, since -3 % 2 is -1 and -4 % 2 is 0.
     */
    private static boolean isEven(long l) {
        return l % 2 == 0;  
    }
    
    // Is the main variable anywhere in this subtree?
    private boolean isXInBase(FormulaTreeNode t) {
        // Checks both the current name and the name kept by evaluateVariables, so every node
        // visited needs both fields set.
        if (t.origVarName.equals(mainVariable) || t.varName.equals(mainVariable))
            return true;
        if (t.children.size() == 0)
            return false;
        for (int i = 0; i < t.children.size(); i++) {
            if (isXInBase((FormulaTreeNode)t.children.get(i)))
                return true;
        }
        return false;
    }

    // Round y to the fewest decimal places that keep it within 10^precision.
    private static double eliminateRoundoff(double y, int precision) {
        // Only values whose text has at least 6 digits after the point are touched; "0.25" or
        // "1.0E-7" come back unchanged. Otherwise the places go up from 0 until SMath.round lands
        // within 10^precision of y.
        String s = y + "";
        if (s.length() - (s.indexOf('.')) - 1 < 6) {
            return y;
        }
        double y2 = 0.0;
        int prec = 0;
        do {
            try {
                y2 = new Double(SMath.round(y, prec)).doubleValue();
            } catch (NumberFormatException nfe) {
                // A rounding failure returns the last value that succeeded, or 0.0 if the first
                // attempt failed.
                System.out.println("Cannot round " + y + " to " + prec + " places.");
                return y2;
            }
            prec++;
        } while (Math.abs(y - y2) > Math.pow(10, precision));
        return y2;
    }

    boolean isInvalidFraction() {
        // Checks every node against its current real string.
        return rec_isInvalidFraction(eqnRoot, false, -1, null);
    }
    
    // Find out if changing (the described) node will make the fraction invalid.
    boolean isInvalidFraction(int id, String text) {
        // Checks the tree as if the node with this id held the proposed text.
        return rec_isInvalidFraction(eqnRoot, true, id, text);
    }
    
    /**
     * True when a power whose base involves the main variable has a constant-over-constant
     * exponent whose text contains a '.': x^(1.5/3) is true and x^(3/2) is false. For other powers
     * only the base's children are searched.
     */
    private boolean rec_isInvalidFraction(FormulaTreeNode t, boolean handleChanged, int id, String text) {
        if (t.type == FormulaTreeNode.POWER) {    // ^
            FormulaTreeNode tt = t.getChild(0);
            if (!isXInBase(tt)) {
                Vector vec = tt.children;
                // Do recursion
                int sz = vec.size();
                for (int i = 0; i < sz; i++) {
                    if (rec_isInvalidFraction((FormulaTreeNode)vec.get(i), 
                            handleChanged, id, text))
                        return true;
                }
                return false;
            }
            tt = t.getChild(1);
            while (tt.type == FormulaTreeNode.PAREN) tt = tt.getChild(1);
            // Now find any fractions and make sure both numerator and
            // denominator are integers.
            if (tt.type == FormulaTreeNode.DIV) {
                FormulaTreeNode y0 = tt.getChild(0);
                FormulaTreeNode y1 = tt.getChild(1);
                while (y0.type == FormulaTreeNode.PAREN) y0 = y0.getChild(1);
                while (y1.type == FormulaTreeNode.PAREN) y1 = y1.getChild(1);
                if (y0.type == FormulaTreeNode.CONST && 
                        y1.type == FormulaTreeNode.CONST) {
                    // When the id matches the numerator or the denominator, the proposed text
                    // decides the result instead of that node's current text.
                    if (handleChanged) {
                        // Use the new text for the changed node.
                        if (y0.id == id) {
                            if (text.indexOf('.') != -1)
                                return true;
                        } else if (y1.id == id) {
                            if (text.indexOf('.') != -1)
                                return true;
                        } else {
                            if (y0.realString.indexOf('.') != -1 || y1.realString.indexOf('.') != -1)
                                return true;
                        }
                    } else {
                        if (y0.realString.indexOf('.') != -1 || y1.realString.indexOf('.') != -1)
                            return true;
                    }
                }
                // Both sides of the fraction are searched too, so nested powers are checked.
                Vector vec = tt.children;
                // Do recursion
                int sz = vec.size();
                for (int i = 0; i < sz; i++) {
                    if (rec_isInvalidFraction((FormulaTreeNode)vec.get(i), 
                            handleChanged, id, text))
                        return true;
                }
                return false;
            } else {
                // A non-fraction exponent's children are searched for nested powers.
                Vector vec = tt.children;
                // Do recursion
                int sz = vec.size();
                for (int i = 0; i < sz; i++) {
                    if (rec_isInvalidFraction((FormulaTreeNode)vec.get(i), 
                            handleChanged, id, text))
                        return true;
                }
                return false;
            }
        } else {
            // Non-power nodes only pass the search on to their children; a leaf returns false.
            Vector vec = t.children;
            // Do recursion
            int sz = vec.size();
            for (int i = 0; i < sz; i++) {
                if (rec_isInvalidFraction((FormulaTreeNode)vec.get(i), 
                        handleChanged, id, text))
                    return true;
            }
            return false;
        }
    }
}
