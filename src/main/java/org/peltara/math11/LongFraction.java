package org.peltara.math11;

import java.io.Serializable;

import org.peltara.util11.StrLib;

/**
   * LongFraction organizes mathematical long integer fraction operations. The fraction is
   * stored as its numerator and denominator.
   */
public class LongFraction implements Serializable
{

	private static final long serialVersionUID = 5454114868130251269L;
	private long numerator;
    private long denominator;
    private String fracString;
    private boolean isFraction;

    /**
     * Initializes a fraction.
     * @param n numerator
     * @param d denominator
     */
    public LongFraction(long n, long d) {
        setfraction(n, d);
    }

    /**
     * A zero in either part gives 0/1. The sign goes to the numerator and the denominator is kept
     * positive, e.g. (3, -4) becomes -3/4 and (-3, -4) becomes 3/4.
     */
    public void setfraction(long n, long d) {

        if (n==0 || d==0) {//Zero has a numerator of zero, and a denominator of one.
            this.numerator=0;
            this.denominator=1;
        }
        else
        {
            this.numerator = n;
            this.denominator = d;
        }
        this.numerator=((this.numerator<0)!=(this.denominator<0))? (-1)*Math.abs(this.numerator):Math.abs(this.numerator);//Determine sign.
        this.denominator=Math.abs(this.denominator);//Sign should always be positive.
        isFraction = true;
    }

    /**
     * Mixed number w n/d. Only the sign of w counts; n and d are taken by magnitude, e.g. (-2, 1,
     * 3) becomes -7/3 and (2, -1, 3) becomes 7/3. With w zero the signs of n and d are kept as in
     * the two-argument form.
     */
    public void setfraction(long w, long n, long d) {
        if (w==0) {
            setfraction(n,d);
        }
        else {
	         if (w<0) {
	                setfraction((-1)*Math.abs(
	                    Math.abs(w*d)
	                    +Math.abs(n)),
	                    Math.abs(d));
	         }
	        
	         else {
	                setfraction(
	                    Math.abs(
	                    Math.abs(w*d)
	                    +Math.abs(n)),
	                    Math.abs(d));
	         }
        }
    }

    public LongFraction(String s) throws NumberFormatException {
        s = s.trim();
        // The above allows for whitespace, a valid part of the string.
        fracString = s;
        setFracFromString(s);
    }

    /**
     * 1/1
     */
    public void reset() {
        // Sets 1/1, not zero, and leaves fracString as it was.
        denominator=1;
        numerator=1;
        isFraction=true;
    }

    private String clean(String s) {
        String newS = new String();
        for (int i = 0; i<s.length(); i++) {
            if (Character.isDigit(s.charAt(i))||s.charAt(i)=='.'||s.charAt(i)=='/'||s.charAt(i)=='-'||Character.isWhitespace(s.charAt(i))) {
            newS = newS + s.charAt(i);
            }
        }
        return newS;
    }

	private void setFracFromString(String s) throws NumberFormatException {
		if(!StrLib.isLegalFraction(s)) {
			throw new NumberFormatException("The string " + s + " does not represent a fraction.");
		}
		String num = new String();
        String den = new String();
        String whole = new String();
        int indexOfSlash = -1;
        int prevIndexOfSpace = 0;

		//The following placed outside if for legal fraction reasons.  No
		//problem with it being here.
        for (int i = 0; i<s.length(); i++) {
            // Both indexes end at the last slash and the last whitespace. After the trim,
            // whitespace cannot be at index 0, so prevIndexOfSpace staying 0 means there is no
            // whole part.
            if (s.charAt(i)=='/')
                indexOfSlash = i;
            else if (Character.isWhitespace(s.charAt(i))) {//If we have whitespace, speculate that it separates the whole part from the fractional part.
                prevIndexOfSpace = i;
            }
            
        }

        if (indexOfSlash!=-1) {
            for (int i = 0; i < prevIndexOfSpace; i++) {
                whole = whole + s.charAt(i);
            }

            // The numerator starts at the space itself; Double.valueOf ignores surrounding
            // whitespace, so "1 2/3" splits into "1", " 2" and "3" and becomes 5/3.
            for (int i = prevIndexOfSpace; i < indexOfSlash; i++) {
                num = num + s.charAt(i);
            }
            for (int i = indexOfSlash+1; i<s.length(); i++) {
                den = den + s.charAt(i);
            }
            if (prevIndexOfSpace==0) {
                if(num.length()==0 || den.length() == 0) {
                    throw new NumberFormatException();
                }
                // Parts go through Double and are cast to long, so a decimal part is truncated,
                // e.g. "1.5/2" becomes 1/2.
                setfraction(
                    (long)(
                        (Double.valueOf(num)).doubleValue()
                        )
                    ,
                    (long)(
                    (Double.valueOf(den)).doubleValue()
                        ));
            }
            else {
                if(num.length()==0 || den.length() == 0 || whole.length() == 0) {
                    throw new NumberFormatException();
                }
                setfraction(
                (long)((Double.valueOf(whole)).doubleValue()),
                (long)((Double.valueOf(num)).doubleValue()),
                (long)((Double.valueOf(den)).doubleValue())
                );
            }
	        
        } else {
	        if(s.indexOf('.') == -1) {//If there is no decimal
                //Can't use Double, since it is not stable with longs.
                //In response to error: doubleValue could actually be scientific notation,
                //and thus really represent the long!
    	        try {
    	            // Without a slash or a dot the whole string must parse as a long and gets
    	            // denominator 1; on failure the exception is passed on.
    	            setfraction(Long.parseLong(fracString), 1);
    	        } catch (NumberFormatException e) {//If the parseLong didn't work,
    	        	  //this may still be a decimal.
    	            isFraction = false;
    	            throw e;
    	        }
            } else {
    	        if(fracString.length() == 0) {
    	            throw new NumberFormatException();
    	        }
    	        // A decimal string is kept only as text; numerator and denominator are not set
    	        // from it.
    	        isFraction = false;
	        }
        }
	}


    public double returnDecimal() {
        if(isFraction()) {
            return ((double)numerator/(double)denominator);
        }
        else {
            if (fracString.length()==0) {
                throw new NumberFormatException();
            }
            return Double.valueOf(fracString).doubleValue();
        }
    }

    public String returnStringDecimal(int x) {
        if (isFraction()) {
            return SMath.round(((double)numerator/(double)denominator),x);
        }
        else
            {
                if (fracString.length()==0) {
                    throw new NumberFormatException();
                }
            return SMath.round(
                Double.valueOf(fracString).doubleValue()
                ,x);
        }
    }

    public String returnFraction()
    {
        return this.toString();
    }

    public String toString() {
        if (isFraction) {
            if(denominator==1) {
                return "" + numerator;
            }
            else {
                return numerator + "/" + denominator;
            }
        }
        else
        {
            return fracString;
        }
    }

    public boolean isFraction() {
        return isFraction;
    }
    
    /**
     * A fraction is zero if, and only if, either the numerator or the denominator is zero. Zero has a numerator
     * of zero, and a denominator of one, generated internally.
     * @return result
     */
    public boolean isZero() {
        if(numerator==0 || denominator==0) {
            return true;
        }
        else {
            return false;
        }
    }

    public long returnNumerator() {
        return numerator;
    }

    public long returnDenominator() {
        return denominator;
    }

    public void reduce() {

        // Non-fractions get false from lowestTerms and then fail the isFraction check, so they
        // stay as they are.
        if (lowestTerms()) {
            return;
        }

        if (isFraction()) {
            long gcf = SMath.gcdLong(Math.abs(numerator),Math.abs(denominator));
            numerator = (numerator/gcf);
            denominator = (denominator/gcf);
        }

        return;

    }

    public boolean lowestTerms() {
        long gcf = SMath.gcdLong(Math.abs(numerator),Math.abs(denominator));

            if (isFraction()) {
                if(gcf > 1) {
                    return false;
                }
                else {
                    return true;
                }
            }
            else {
                return false;
            }
    }

    public void addFraction(Fraction f) {

        // If either side is a decimal string this stays unchanged. The sum is not reduced, e.g.
        // 1/2 plus 1/4 gives 6/8.
        if (!isFraction()||!f.isFraction())
            return;

        if (isZero())//If this fraction is zero, the expression is simplified to f
        {
            numerator = f.returnNumerator();
            denominator = f.returnDenominator();
        }
        else {
            numerator = (numerator*f.returnDenominator()) + (f.returnNumerator()*denominator);
            denominator *= f.returnDenominator();
        }
    }
    
    public static Fraction toFrac(LongFraction lFrac) {
        // Both parts are cast to int, so only values within int range carry over unchanged.
        return new Fraction((int)lFrac.returnNumerator(), (int)lFrac.returnDenominator());
    }
    
    public static LongFraction toLongFrac(Fraction frac) {
        return new LongFraction(frac.returnNumerator(), frac.returnDenominator());
    }

}
