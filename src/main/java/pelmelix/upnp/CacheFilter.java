package pelmelix.upnp;

import java.util.LinkedList;

/** Class that holds a filter expression made of conditions joined with "and"/"or";
 * toString() generates the expression string. */
public final class CacheFilter {
	
	/** list of the terms and their associated connector strings. */
	private LinkedList<Term> terms;
	
	/** Creates a filter with a first condition. */
	public CacheFilter(String metadataKey, String operator, String value) {
		// Every filter holds at least this first condition, so toString() never starts with a
		// connector.
		terms = new LinkedList<Term>();
		
		// the first term has no connector
		terms.add(new Term(new Condition(metadataKey, operator, value)));
	}
	
	/** Append a condition with "and". */
	public final CacheFilter and(String metadataKey, String operator, String value) {
		terms.add(new Term("and", new Condition(metadataKey, operator, value)));
		return this;
	}
	/** Insert subfilter. */
	public final CacheFilter and(CacheFilter filter) {
		// A subfilter is stored by reference, so later changes to it still show up in this
		// filter's string.
		terms.add(new Term("and", filter));
		return this;
	}
	/** Append a condition with "or". */
	public final CacheFilter or(String metadataKey, String operator, String value) {
		terms.add(new Term("or", new Condition(metadataKey, operator, value)));
		return this;
	}
	/** Insert subfilter. */
	public final CacheFilter or(CacheFilter filter) {
		terms.add(new Term("or", filter));
		return this;
	}
	
	/** Generate the filter string. */
	@Override
	public final String toString() {
		String result = new String();
		for (Term t : terms) {
			// Terms are joined by single spaces; the empty first-term result means no leading
			// space.
			if (result.length() > 0) {
				result += " ";
			}
			result += t.toString();
		}
		return result;
	}
	
	/** internal class for internal usage. */
	private static final class Condition {
		private String name;
		private String operator;
		private String value;
		
		public Condition(String name, String operator, String substitutableValue) {
			this.name = name;
			this.operator = operator;
			this.value = substitutableValue;
		}
		
		/** Generate the condition. The value is quoted for contains, doesNotContain and
		 * derivedfrom, and for = and != unless it is true or false. */
		@Override
		public final String toString() {
			String result = new String();
			// A null name gives an empty condition; a null operator or value gives the name alone.
			if (name != null) { // at least has name
				result += name;
				if (operator != null && value != null) {
					result += " " + operator;
					if (operator.equals("contains")
							|| operator.equals("doesNotContain") 
							|| operator.equals("derivedfrom")) {
						result += " \"" + value + "\"";
					} else if ((operator.equals("=")) 
							|| (operator.equals("!="))) { 
						// Only the exact lowercase "true" and "false" stay unquoted, so "True" is
						// quoted; values are never escaped, so an embedded quote passes through as
						// is.
						if (value.equals("true") 
								|| value.equals("false")) {
							result += " " + value;
						} else {
							result += " \"" + value + "\"";
						}
					} else {
						// other operators take the value unquoted
						result += " " + value;
					}
				}
			}
			return result;
		}
	}
	
	private static final class Term {
		/** null means it isn't set. */
		private String connector;
		
		/** There are 2 possibilities:
		 * 1.) There is another filter expression to substitute for this condition, 
		 * 2.) Or a condition. */
		private Object operand;	// must be of type CacheFilter or Condition
		
		Term(Condition condition) {
			this.connector = null;			
			operand = condition;
		}
		Term(String connector, Condition condition) {
			this.connector = connector;			
			operand = condition;
		}
		Term(String connector, CacheFilter subFilter) {
			this.connector = connector;			
			operand = subFilter;
		}
		
		@Override
		public final String toString() {
			String result = new String();
			if (connector != null) {
				result += connector + " ";
			}
			// Subfilters are wrapped in parentheses, e.g. filter a = "x" with and(b) where b is c
			// > 1 gives a = "x" and (c > 1).
			if (operand instanceof CacheFilter) {
				result += "(";
			}
			result += operand.toString();
			if (operand instanceof CacheFilter) {
				result += ")";
			}
			
			return result;
		}
	}	
}
