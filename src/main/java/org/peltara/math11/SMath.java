package org.peltara.math11;

import org.peltara.util11.StrLib;

/**
 * The methods in this class (all static) find or generate information about mathematical functions.
 */
public class SMath
{

	public static final boolean DEBUG = false;

	public static double dcos(double a)
	{
		return cos(a, true);
	}

	public static double dsin(double a)
	{
		return sin(a, true);
	}

	public static double cos(double a, boolean deg)
	{
		double arcs = a;
		if (deg)
		{
			// Degrees to radians, e.g. 180 becomes pi.
			arcs *= Math.PI / 180;
		}
		return Math.cos(arcs);
	}

	public static double sin(double a, boolean deg)
	{
		double arcs = a;
		if (deg)
		{
			arcs *= Math.PI / 180;
		}
		return Math.sin(arcs);
	}

	/**
	 * Fits in int only up to 12!; any x of 1 or less gives 1.
	 */
	public static int fact(int x)
	{
		int y = 1;
		int c = x;
		while (true)
		{
			if (c <= 1)
			{
				break;
			}
			y *= c;
			c--;
		}
		return y;
	}

	/**
	 * Keeps the sign of x, e.g. -2.75 gives -0.75.
	 */
	public static double fractional(double x)
	{
		if (x > 0)
		{
			return x - Math.floor(x);
		}
		return x - Math.ceil(x);
	}

	/**
	 * Negative values and zero give 0.
	 */
	public static double ppo(double x)
	{
		if (x <= 0)
		{
			return 0;
		}
		return x;
	}
	
	/**
	 * Anything within 1e-10 of zero counts as zero.
	 */
	public static double sign(double x)
	{
		if (Math.abs(x) < 0.0000000001)
		{
			return 0;
		}
		if (x <= 0)
		{
			return -1;
		} else	{
			return 1;
		}
	}

	/**
	 * Zero maps to 0, not 1.
	 */
	public static double stepf(double x)
	{
		if (x <= 0)
		{
			return 0;
		} else	{
			return 1;
		}
	}

	public static double delta(double x)
	{
		return 0;
	}

	/**
	 * Trial division from |smaller| downward, where smaller is the lesser value, not the lesser
	 * magnitude. Returns 1 when no divisor of 2 or more is shared, including when either argument
	 * is 0, e.g. gcd(12, 18) = 6 but gcd(0, 5) = 1. Time grows with |smaller|.
	 */
	public static int gcd(int a, int b)
	{
		int bigger;
		int smaller;
		if (b > a)
		{
			bigger = b;
			smaller = a;
		} else	{
			bigger = a;
			smaller = b;
		}

		int gcf = 1;
		for (int c = Math.abs(smaller); c >= 2; c--)//Find the greatest integer which evenly divides into both a and b.
		{
			if (smaller % c == 0 && bigger % c == 0)
			{
				gcf = c;
				break;
			}
		}
		return gcf;
	}

	public static long gcdLong(long a, long b)
	{
		long bigger;
		long smaller;
		if (b > a)
		{
			bigger = b;
			smaller = a;
		} else	{
			bigger = a;
			smaller = b;
		}

		long gcf = 1;
		for (long c = Math.abs(smaller); c >= 2; c--)//Find the greatest integer which evenly divides into both a and b.
		{
			if (smaller % c == 0 && bigger % c == 0)
			{
				gcf = c;
				break;
			}
		}
		return gcf;
	}

	public static int integral(double x)
	{
		if (x > 0)
		{
			return (int)Math.floor(x);//round towards zero
		} else	//If zero or negative.
		{
			return (int)Math.ceil(x);//round towards zero
		}
	}

	/**
	 * a * b is formed before dividing, so it can overflow before the result would, e.g. lcm(4, 6)
	 * = 24 / 2 = 12.
	 */
	public static int lcm(int a, int b)
	{
		return a * b / gcd(a, b);
	}

	public static long lcmLong(long a, long b)
	{
		return a * b / gcdLong(a, b);
	}

	/**
	 * Judged on the double quotient with a 0.0001 tolerance; with den zero only num 0 counts as a
	 * multiple.
	 */
	public static boolean isMultipleOf(int num, int den)
	{
		if (den == 0)
		{
			return num == 0;
		}
		double dec = (double) num / den;
		if (Math.abs(dec - Math.round(dec)) < 0.0001)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public static boolean isMultipleOfLong(long num, long den)
	{
		if (den == 0)
		{
			return num == 0;
		}
		double dec = (double) num / den;
		if (Math.abs(dec - Math.round(dec)) < 0.0001)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public static double log10(double x)
	{
		return Math.log(x) / Math.log(10);
	}

	public static double logb(double x, double b)
	{
		return Math.log(x) / Math.log(b);
	}

	/**
	 * Returns text. A mantissa above 10000 or below 0.001 is brought into [1, 10) and the shift
	 * moves into the exponent, e.g. 1234567.0 with dec 2 gives "1.23e6".
	 */
	public static String round(double num, int dec)
		{
		int power = 0;
		String snum = new String(num + "");
		double mant;//Define Variables that will hold mantissa and power.
		if (snum.indexOf("e") != -1)//If the number is in scientific notation, load the mantissa value (up to 15 places) and exponent.
		{
			power = (new Integer(snum.substring(snum.indexOf("e") + 1))).intValue();
			mant = (new Double(snum.substring(0,snum.indexOf("e")))).doubleValue();
		} else
			if (snum.indexOf("E") != -1)
			{
				power = (new Integer(snum.substring(snum.indexOf("E") + 1))).intValue();
				mant = (new Double(snum.substring(0,snum.indexOf("E")))).doubleValue();
			} else
			{
				mant = (new Double(snum)).doubleValue();//Otherwise, power=0 and mantissa is applied.
			}
		//Be certain that the mantissa is small enough
		//to represent without scientific notation, if it
		//has the potential to be very large or very small
		//(but it is not zero).
		if (Math.abs(mant) > 10000 || (Math.abs(mant) < (0.001)) && mant != 0)
		{
			while (Math.abs(mant) < 1)
			{
				mant *= 10;
				power--;
			}
			while (Math.abs(mant) >= 10)
			{
				mant /= 10;
				power++;
			}
		}

		//ROUNDING DONE HERE
		if (mant != 0)
		{
				mant = Math.round(mant * Math.pow(10,dec)) / Math.pow(10,dec);
		}

		//Recombine
		snum = new String(mant + "");
		if (power != 0)
		{
			snum = snum + "e" + power;
		}

		//Alter string so it contains exactly dec decimal places.
		while (snum.length() - snum.indexOf(".") < dec + 1)
		{
			// Pads until dec places follow the dot, e.g. 2.5 with dec 3 gives "2.500". Characters
			// of an exponent count toward that length.
			snum = snum + "0"; //Add one to dec to include the decimal point position.
		}
		return snum;
	}

	/**
	 * Treats the last r decimal places of x as repeating, e.g. x = 0.16, r = 1: the fixed part 0.1
	 * gives 1/10, the repeating 6 gives 6/90 = 1/15, and the sum is 1/6. Throws when r exceeds the
	 * decimals present or when there are more than 8.
	 */
	public static LongFraction convert_to_fraction(double x, int r)
		throws DecimalsException
	{
		int totalLen = 0;//Total number of decimal places.
		String totalString = new Double(x).toString();//All decimal places.
		int MAX_DEC = 8;//Maximum number of decimal places.
		if (totalString.indexOf('.') != -1)
		{
			if (StrLib.getEIndex(totalString) == -1)//If x is not in scientific notation, set totalLen to the number of decimal places.
			{
				totalLen = totalString.length() - totalString.indexOf('.') - 1;
			}
			else
			{
				int power = Integer.parseInt(totalString.substring(StrLib.getEIndex(totalString) + 1, totalString.length()));
				if (power < 0)//If power is negative, total length=power.
				{
					totalLen = Math.abs(power) + (StrLib.getEIndex(totalString) - totalString.indexOf('.') - 1);
					totalString = StrLib.convertToNonSciNotation(totalString);
				} else
				{//If power is positive, convert number to normal decimal notation and set totalLen accordingly.
					totalString = StrLib.convertToNonSciNotation(totalString);
					//The following code forces "100" to be converted to "100.0"
					if (totalString.indexOf('.') == -1)
					{
						totalString = totalString + ".0";
					}
				}
			}
		} else//If x has no decimal point, set totalLen to zero and totalString to x with ".0" appended.
		{
			totalString = totalString + ".0";
		}

		if (r > totalLen)//Demand that fewer or equal decimal places be declared to repeat.
		{
			throw new DecimalsException("Too Few Decimal Places.  Try Again.");
		} else
			if (totalLen > MAX_DEC)
			{//Limit total decimal places to MAX_DEC.
				throw new DecimalsException("No more than " + MAX_DEC + " decimal places allowed.");
			}

		int digitLen = totalLen - r;

		String nonRepString = totalString.substring(0, totalString.length() - r);
		// When all decimals repeat, the fixed part ends in '.', so a 0 is added, e.g. "0." becomes
		// "0.0".
		if (!isDigit(nonRepString.charAt(nonRepString.length() - 1)))
		{
			nonRepString = nonRepString + "0";
		}

		double nonRepVal;
		try
		{
			nonRepVal = (new Double(nonRepString)).doubleValue();
		} catch (NumberFormatException e)
		{
			System.out.println("ERROR:  nonRepString = " + nonRepString);
			// A part that will not parse gives 0/1 rather than an exception.
			return new LongFraction(0, 1);
		}

		LongFraction nonRep =
			new LongFraction(//Use appropriate power of 10 to represent the number.
			 Math.round(nonRepVal * Math.pow(10, digitLen)),
				 Math.round(Math.pow(10, digitLen)));
		nonRep.reduce();

		String repString = "abc";
		LongFraction difference;
		if (r != 0)
		{
			double temp;
			try
			{
				repString = totalString.substring(totalString.length() - r, totalString.length());
				temp = (new Double(repString)).doubleValue();
			} catch (NumberFormatException e)
			{
				System.out.println("ERROR:  repString = " + repString);
				return new LongFraction(0, 1);
			}
			long denomRep = 0;
			// r nines times 10^digitLen, e.g. 9 * 10 = 90 for one repeating digit after one fixed
			// one.
			for (int i = 0; i < r; i++)
			{
				denomRep = 10 * denomRep + 9;
			}

			denomRep *= Math.round(Math.pow(10, digitLen));
			difference = new LongFraction(Math.round(temp), denomRep);
			difference.reduce();
		} else
		{
			difference = new LongFraction(0, 1);
		}

		// The repeating part is added only when its numerator is positive, and taken away for a
		// negative x.
		if (difference.returnNumerator() > 0)
		{
			return x < 0 ? subtractFractions(nonRep, difference) : addFractions(nonRep, difference);
		}
		return nonRep;

	}

	/**
	 * Returns a decimal representation of the string input representing a fraction.  If there is
	 * no slash or more than one slash, or either part is not a number, a NaN will be returned.
	 */
	public static Double convertFractionToDecimal(String word)
	{
		String numString;
		String denomString;
		int index = -1; //Index of slash.
		//Break up fraction into numerator and denominators
		for (int i = 0; i < word.length(); i++)
		{
			if (word.charAt(i) == '/')
			{
				if (index != -1)
				{
					return new Double(Double.NaN);
				}

				index = i;
			}
		}
		if (index == -1)
		{
			return new Double(Double.NaN);
		}
		numString = new String(word.substring(0, index));
		denomString = new String(word.substring(index + 1, word.length()));
		try
		{
			new Double(numString);
			new Double(denomString);
		} catch (NumberFormatException e)
		{
			return new Double(Double.NaN);
		}
		Double top = new Double(numString);
		Double bottom = new Double(denomString);
		double ans = top.doubleValue() / bottom.doubleValue();
		return new Double(ans);
	}

	/**
	 * The common denominator is the lcm, e.g. 1/4 + 1/6: lcm 12, multipliers 3 and 2, giving 5/12.
	 */
	public static LongFraction addFractions(LongFraction a, LongFraction b, boolean reduce)
	{
		//Performed division is creation of multiplier, not actual division.
		long newDenom = SMath.lcmLong(a.returnDenominator(), b.returnDenominator());
		long multiplierA = newDenom / a.returnDenominator();
		long multiplierB = newDenom / b.returnDenominator();
		long newNumer = a.returnNumerator() * multiplierA + b.returnNumerator() * multiplierB;
		LongFraction ret = new LongFraction(newNumer, newDenom);
		if (reduce)
		{
			ret.reduce();
		}
		return ret;
	}

	public static LongFraction addFractions(LongFraction a, LongFraction b)
	{return addFractions(a, b, true);}

	public static LongFraction subtractFractions(LongFraction a, LongFraction b)
	{
		LongFraction c = new LongFraction(-1 * b.returnNumerator(), b.returnDenominator());
		return addFractions(a, c);
	}

	public static LongFraction multiplyFractions(LongFraction a, LongFraction b)
	{
		LongFraction c =
			new LongFraction(
				a.returnNumerator() * b.returnNumerator(),
				a.returnDenominator() * b.returnDenominator());
		c.reduce();
		return c;
	}

	/**
	 * Sum of 1/r^k for k from 1 to a, unreduced, e.g. r = 2, a = 3 gives 7/8. An r of 1 divides by
	 * zero and throws ArithmeticException.
	 */
	public LongFraction findGeometricSum(int r, int a)
	{
		long power = (long) Math.pow(r, a);
		return new LongFraction((power - 1) / (r - 1), power);
	}

	/**
	 * A zero b yields a zero denominator, which the LongFraction constructor turns into 0/1.
	 */
	public static LongFraction divideFractions(LongFraction a, LongFraction b)
	{//Multiply a by the reciprocal of b.
		LongFraction c =
			new LongFraction(
				a.returnNumerator() * b.returnDenominator(),
				a.returnDenominator() * b.returnNumerator());
		c.reduce();
		return c;
	}

	/**
	 * Full factorials are formed, so totalChoose above 20 overflows long, e.g. C(5, 2) = 120 / (2
	 * * 6) = 10.
	 */
	public static int combinatoric(int totalChoose, int numChosen)
	{
		long retValue = factorial(totalChoose);
		retValue /= (factorial(numChosen) * factorial(totalChoose - numChosen));
		return (int) retValue;
	}

	/**
	 * Fits in long only up to 20!; zero and negative input give 1.
	 */
	public static long factorial(int toFactorial)
	{
		long ret = 1;//factorial 0 defined as 1
		for (int i = toFactorial; i > 1; i--)//Multiplying by 1 is skipped
		{
			ret *= i;
		}
		return ret;

	}

	public static boolean isDigit(char word)
	{
		if (word == '0'
			|| word == '1'
			|| word == '2'
			|| word == '3'
			|| word == '4'
			|| word == '5'
			|| word == '6'
			|| word == '7'
			|| word == '8'
			|| word == '9')
		{
			return true;
		}
		return false;
	}

	/**
	 * Rounds x to the fewest decimal places that keep it within 10^checkAmount of its value,
	 * to eliminate rounding error.
	 */
	public static double eliminateRoundoff(double x, int checkAmount)
	{
		String str = new StringBuffer().append("" + x).toString();
		// Values printed with fewer than 6 decimals come back unchanged. Otherwise places are
		// tried from 0 upward until the rounded value is within 10^checkAmount of x, e.g.
		// 0.30000000000000004 becomes 0.3 at one place.
		if (str.length() - str.indexOf('.') - 1 < 6) return x;

		double buffer = 0;
		for (int i = 0; ; i++)
		{

			try
			{
				buffer = new Double(round(x, i)).doubleValue();
			} catch (NumberFormatException e)
			{
				System.out.println("Cannot round " + x + " to " + i + " places.");
				return buffer;
			}

			if (!(Math.abs(x - buffer) > Math.pow(10, checkAmount)))
			{
				return buffer;
			}
		}
	}

	public static double eliminateRoundoff(double x)
	{
		// Default tolerance is 10^-5.
		return eliminateRoundoff(x, -5);
	}

}
