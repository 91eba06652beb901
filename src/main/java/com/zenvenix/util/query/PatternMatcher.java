package com.zenvenix.util.query;

import com.zenvenix.util.CharIterator;
import com.zenvenix.util.StringCharIterator;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * PatternMatcher parses patterns and matches strings against them.
 *
 * The PatternMatcher class matches strings via an implementation of a
 * deterministic finite automaton (DFA), which is built from a
 * nondeterministic finite automaton (NFA).
 * These classes are not accessible from the public interface.
 *
 * <P>In a pattern, "?" matches any single character and "*" matches
 * zero or more characters.
 * PatternMatcher defines an escape notation, consisting of the
 * ampersand ("&amp;") character,
 * that you can use to match one of the reserved characters
 * literally. If you want to use a reserved character as a literal,
 * you must escape it.
 *
 * <p>A pattern that starts with "&amp;i" is case-insensitive.
 */

public final class PatternMatcher
{
  /**
    * The single character in a pattern that matches any single character
    * in the text.
    */
  public static final char ONE_CHAR = '?';

  /**
    * The wild card character
    * that indicates that zero or more characters can appear in the text
    * being searched.
    */
  public static final char MANY_CHARS = '*';

  /**
    * The character to escape the interpretation of a reserved character
    * in a pattern.
    */
  public static final char ESCAPE_CHAR = '&';

  /**
    * The character that you can use with the ampersand escape character
    * to indicate a case-insensitive pattern.
    */
  public static final char CASE_INSENSITIVE_ESCAPE_CHAR = 'i';

  /**
    * An array including each of the reserved characters permitted
    * after the escape character in a pattern.
    * A reserved character must be preceded by the escape (ESCAPE_CHAR)
    * character to be matched literally.
    * This array is for internal use.
    */
  public static final char CHARS_NEEDING_ESCAPE[] = {
    ONE_CHAR,                 /* '?' */
    MANY_CHARS,               /* '*' */
    ESCAPE_CHAR,              /* '&' */
    '[',                      /* Left bracket */
    ']',                      /* Right bracket */
    '(',                      /* Left parenthesis */
    ')',                      /* Right parenthesis */
    '|'                       /* Or operator */
  };

  /**
    * An array including each of the reserved characters
    * that are illegal unescaped in a pattern.
    * These characters must be escaped in the pattern.
    * This array is for internal use.
    *
    * @see #CHARS_NEEDING_ESCAPE
    */
  public static final char CHARS_ILLEGAL_UNESCAPED[] = {
    '[',                      /* Open bracket */
    ']',                      /* Close bracket */
    '(',                      /* Left parenthesis */
    ')',                      /* Right parenthesis */
    '|'                       /* Vertical bar */
  };

  /**
   * Both values lie above the largest char (0xFFFF), so wildcard inputs never collide with a
   * literal character in the int input arrays. ILLEGAL_INPUT marks a pattern character that yields
   * no input, such as '&' or the "&i" marker.
   */
  static final int ONE_INPUT = 0x10000;
  static final int MANY_INPUTS = 0x20000;
  static final int ILLEGAL_INPUT = -1;

  DFA dfa;
  private boolean caseInsensitive;

  /* Debugging. */
  static boolean debug =
   (Boolean.getBoolean("com.zenvenix.util.query.PatternMatcher.debug"));

  private StringCharIterator stringCharIterator;

  /**
    * Constructs a PatternMatcher object from a pattern string.
    * Errors in the pattern produce {@link InvalidPatternException}
    * exceptions.
    */
  public PatternMatcher(String pattern)
  {
    /* Convert user representation to internal integers
       referred to as "input". */
    if (pattern != null) {
      // parse throws InvalidPatternException before any automaton is built. A null pattern leaves
      // dfa null, so both match methods return false for every text.
      int[] inputs = parse(pattern);
  
      /* Construct deterministic finite automaton from the inputs. */
      dfa = new DFA(inputs, isCaseInsensitive(pattern));
    }
  }

  /**
    * Gets the non-wild card prefix of the pattern. This method returns
    * {@code null} if the pattern is {@code null}.
    */
  public static String constantPrefix(String pattern)
  {
    if (pattern == null) {
      return null;
    }

    /* Temporary string buffer */
    StringBuffer buffer;

    /* Parsed internal representations of the pattern */
    int[] inputs;

    /* Whether the pattern is case insensitive. */
    boolean caseInsensitive;

    /* Convert user representation to internal integers. */
    inputs = PatternMatcher.parse(pattern);
  
    /* Get the case sensitivity of the pattern. */
    caseInsensitive = PatternMatcher.isCaseInsensitive(pattern);

    /* Build the prefix. */
    int inputs_len = inputs.length;
    char ch;
    buffer = new StringBuffer();
    for (int i = 0; i < inputs_len; i++) {
      // The prefix ends at the first '?' or '*'. For example, "ab?c" gives "ab", and "*x" gives
      // "".
      if ((inputs[i] == ONE_INPUT) || (inputs[i] == MANY_INPUTS)) {
	break;
      }
      ch = (char)inputs[i];
      // parse has already lowercased the literals, so this picks the lower code point of the two
      // cases. For example, "&iAb*" parses to 'a','b', and because 'A' (0x41) < 'a' (0x61) the
      // prefix is "AB".
      if (caseInsensitive) {
	/* Get the "upper" case of the character. */
	char upperCase = Character.toUpperCase(ch);
	/* Get the "lower" case of the character. */
	char lowerCase = Character.toLowerCase(ch);
	/* Use the lowest value of the two cases for the input.  */
	ch = (lowerCase < upperCase) ? lowerCase : upperCase;
      } 
      buffer.append(ch);
    }
    return buffer.toString();
  }

  /* Representation of a possible input in the deterministic
     finite automaton. */
  static String inputString(int input)
  {
    if (input == ONE_INPUT) {
      return "ONE";
    } else if (input == MANY_INPUTS) {
      return "MANY";
    } else if (input < 256) {
      return new StringBuffer().append(" '").append((char)input).append('\'').toString();
    } else {
      return new StringBuffer().append("'\\u").append(Integer.toHexString(input)).append('\'').toString();
    }
  }

  /**
    * Determines if the user input pattern is case-insensitive.
    * By definition, the first two characters must have the value:
    *
    *     &amp;i
    */
  public static boolean isCaseInsensitive(String pattern)
  {
    // Only the first two characters count. "&i" alone is a case-insensitive pattern with no
    // inputs, which matches only the empty text.
    return pattern != null && pattern.length() >= 2 && pattern.charAt(0) == ESCAPE_CHAR && pattern.charAt(1) == CASE_INSENSITIVE_ESCAPE_CHAR;
  }

  /* Method for unit testing.
    *
    * Parses first argument as a pattern, then evaluates each additional
    * argument as a string to be matched against that pattern.
    */
  public static void main(String argv[])
  {
    System.out.println(new StringBuffer().append("Pattern:\n").append("  ").append(argv[0]).toString());
    PatternMatcher matcher;
    try {
      matcher = new PatternMatcher(argv[0]);
    }
    catch (InvalidPatternException e) {
      System.out.println(new StringBuffer().append("Invalid pattern:\n").append("  ").append(e.getMessage()).toString());
      return;
    }
    if (argv.length == 1) {
      return;
    }
    System.out.println("Match results:");
    for (int i = 1; i < argv.length; i++) {
      System.out.println(new StringBuffer().append("  ").append(argv[i]).append(" => ").append(matcher.match(argv[i])).toString());
    }
  }

  /**
    * Returns {@code true} if the pattern matches the specified iterator
    * of input characters, or {@code false} otherwise.
    * This method throws {@code NullPointerException} if {@code iter} is
    * {@code null}.
    */
  public boolean match(CharIterator iter)
  {
    boolean result;

    if (debug) {
      System.err.println("Debug matcher: Reading text:");
      iter = new DebugCharIterator(iter);
    }
    
    // A matcher built from a null pattern never matches.
    if (dfa == null) {
      result = false;
    } else if (iter.isNull()) {
      result = false;
    } else {
      result = dfa.match(iter);
    }

    if (debug) {
      System.err.println(new StringBuffer().append("Debug matcher: Match result: ").append(result).toString());
    }

    return result;
  }

  /**
    * Returns {@code true} if this pattern matches the {@code string}
    * argument, or {@code false} otherwise.
    * This method always returns {@code false} if the string is {@code null}.
    */
  public boolean match(String string)
  {
    boolean result;

    if (string == null) {
      result = false;
    } else if (dfa == null) {
      result = false;
    } else {
      // The cached iterator is shared by every call on this matcher. The lock stops concurrent
      // callers from resetting each other's text mid-match. match(CharIterator) uses no shared
      // state, so it takes no lock.
      synchronized(this) {
	if (stringCharIterator == null) {
	  stringCharIterator = new StringCharIterator(string);
	} else {
	  stringCharIterator.reset(string);
	}
	result = dfa.match(stringCharIterator);
      }
    }

    if (debug) {
      System.err.println(new StringBuffer().append("Debug matcher: Text: ").append(string).toString());
      System.err.println(new StringBuffer().append("Debug matcher: Match result: ").append(result).toString());
    }

    return result;
  }

  /* Subroutine of parse() */
  private static boolean member(char c, char array[])
  {
    for (char element : array) {
      if (element == c) {
	return true;
      }
    }
    return false;
  }

  /* Converts a pattern to its internal inputs. */
  public static int[] parse(String pattern)
  {
    if (pattern == null) {
      return null;
    }

    if (debug) {
      System.err.println(new StringBuffer().append("Debug matcher: Parsing \"").append(pattern).append("\"").toString());
    }
    
    int[] inputs;
    /* State = 1 when previous char is escape char. */
    int state = 0;
    boolean caseInsensitive = false;
    int char_index, inputs_index;

    int pattern_len = pattern.length();
    // Each pattern character yields at most one input, so pattern_len is always enough room.
    // Escapes yield none, and the array is trimmed below.
    inputs = new int[pattern_len];
    inputs_index = 0;
    for (char_index = 0; char_index < pattern_len; char_index++) {
      char ch = pattern.charAt(char_index);

      /* Default is no input. */
      int input = ILLEGAL_INPUT;
      /*
       * By default, input is case-sensitive unless
       * the pattern is case-insensitive.
       * Input can be changed to an exact input
       * which is case-insensitive by
       * calling Character.toLowerCase(char) on the input
       * defined by ch.
       */
      boolean case_sensitive = true;

      if (state == 1) { /* Escaped */
	// An escaped '?' or '*' becomes its plain char code, not ONE_INPUT or MANY_INPUTS, so it
	// matches only itself.
	if (member(ch, CHARS_NEEDING_ESCAPE)) {
	  /* If the chars are reserved, add them. */
	  input = ch;
	} else if (ch == CASE_INSENSITIVE_ESCAPE_CHAR) {
	  /* Check if the pattern is case insensitive. */
	  if (char_index == 1) {
	    caseInsensitive = true;
	  } else {
	    throw new InvalidPatternException("The escape sequence for a case insensitive search, \"&i\", must appear at the start of the pattern.", char_index);
	  }
	} else {
	  throw new InvalidPatternException(new StringBuffer().append("The '").append(ch).append("' character is not permitted ").append("after the escape character '").append(ESCAPE_CHAR).append("'.").toString(), char_index);
	}
	state = 0; /* Turn off escape. */
      } else if (ch == ESCAPE_CHAR) {
	/* The next char is escaped. */
	state = 1;
      } else if (ch == ONE_CHAR) {
	input = ONE_INPUT;
	// Wildcards are never lowercased; their values are not char codes.
	case_sensitive = false;
      } else if (ch == MANY_CHARS) {
	input = MANY_INPUTS;
	case_sensitive = false;
      } else if (member(ch, CHARS_ILLEGAL_UNESCAPED)) {
	throw new InvalidPatternException(new StringBuffer().append("The '").append(ch).append("' character is only permitted ").append("after the escape character '").append(ESCAPE_CHAR).append("'.").toString(), char_index);
      } else {
	/* Add the character itself.  */
	input = ch;
      }

      /* Add the case-insensitive version of the input, if indicated.  */
      if (input != ILLEGAL_INPUT) {
	// caseInsensitive can only turn on at index 1, so every later literal is lowercased, escaped
	// reserved characters included. For example, "&iAB" parses to 'a','b'.
	if (case_sensitive && caseInsensitive) {
	  input = Character.toLowerCase((char)input);
	}
	inputs[inputs_index++] = input;
      }
    }
    // A lone trailing '&' has nothing to escape; the error points at the last index.
    if (state == 1) {
        throw new InvalidPatternException("The pattern ends with the escape character '&'.", pattern_len - 1);
    }

    /* If some chars were not used as inputs, trim the array. */
    if (inputs_index != inputs.length) {
      int[] tmp = new int[inputs_index];
      System.arraycopy(inputs, 0, tmp, 0, inputs_index);
      inputs = tmp;
    }
    
    /* Debug messages. */
    if (debug) {
      if (caseInsensitive) {
	System.err.println("Debug matcher: Pattern is case insensitive");
      }
      System.err.print("Debug matcher: Parse result:");
      for (int i = 0; i < inputs.length; i++) {
	int input = inputs[i];
	System.err.print(' ');
	System.err.print(inputString(input));
      }
      System.err.println("");
    }

    return inputs;
  }

  /**
    * Gets a simple substring from a pattern.
    * A substring is something that would match string expressions
    * of the form:
    *
    *    '*substring*'
    *
    * This method returns {@code null} if the pattern does not have
    * this form.
    *
    * Clients of this method can use this method
    * to get the substring for substring matching
    * in the cases where it applies.
    */
  public static String simpleSubstring(String pattern)
  {
    if (pattern == null) {
      return null;
    }

    int[] pattern_inputs = parse(pattern);
    int pattern_inputs_len = pattern_inputs.length;
    
    /* Check that the pattern starts with '*'. */
    if ((pattern_inputs_len < 2) ||
	(pattern_inputs[0] != MANY_INPUTS)) {
      return null;
    }

    int end_pi; /* end of pattern_inputs */
    if (pattern_inputs[pattern_inputs_len - 1] == MANY_INPUTS) {
      end_pi = pattern_inputs_len - 1;
    } else {
      end_pi = pattern_inputs_len;
    }

    /*
     * Check that every input between the leading '*'
     * and the end is a plain character.
     */
    for (int pi = 1;
	 pi < end_pi;
	 pi++) {
      // Any ONE_INPUT or MANY_INPUTS between the ends rejects the pattern. For example, "*a?b*"
      // returns null.
      if ((pattern_inputs[pi] < 0) ||
	  (pattern_inputs[pi] >= ONE_INPUT)) {
	return null;
      }
    }

    // end_pi - 1 literals sit between the leading '*' and end_pi. For example, "*abc*" has 5
    // inputs, end_pi 4, and 3 characters "abc". Case-insensitive patterns yield their lowercased
    // literals.
    char substring_[] = new char[end_pi - 1];
    for (int pi = 1;
	 pi < end_pi;
	 pi++) {
      substring_[pi - 1] = (char)pattern_inputs[pi];
    }
    return new String(substring_);
  }  

  /* Non-Deterministic Finite Automaton */
  static final class NFA extends FA
  {
    /**
     * Builds a linear chain with one state per literal or '?'. Each '*' adds a ONE_INPUT self-loop
     * on the current state instead of a new state. For example, "a*b" gives 0 -a-> 1, 1 -ONE-> 1,
     * 1 -b-> 2, with state 2 accepting final.
     */
    NFA(int[] inputs)
    {
      int input = ILLEGAL_INPUT;
      /* State of induction. */
      int state = addState();

      /* State of NFA is state of each iteration of parsing. */
      int inputs_len = inputs.length;
      for (int i = 0; i < inputs_len; i++) {
        /* The next char in the pattern. */
        input = inputs[i];
        
        if (input == MANY_INPUTS) {
          /*
           * Transition:
           * <state> => ONE_INPUT => <state>
           */
          addTransition(state, ONE_INPUT, state);
        } else {
          /* Create a new state. */
          int next_state = addState();
          /*
           * Transition:
           * <state> => input => <next state>
           */
          addTransition(state, input, next_state);
          // The last state accepts any remaining text only when the pattern ends in '*'. An empty
          // input array leaves input ILLEGAL_INPUT, so state 0 accepts final and matches only
          // empty text.
          state = next_state;
        }
      }

      /* Update the state with the accepting case. */
      updateStateAccepting(getStateData(state), (input == MANY_INPUTS) ? ACCEPT_ANY : ACCEPT_FINAL);

      if (debug) {
        System.err.println(new StringBuffer().append("Debug matcher: ").append(this).toString());
      }
    }
  }

  /* Deterministic Finite Automaton */
  static final class DFA extends FA
  {
    private boolean caseInsensitive;

    /**
     * Subset construction: each distinct set of NFA states becomes one DFA state. BitSet equality
     * and hashCode depend on the set bits, so equal sets found by different paths map to the same
     * DFA index.
     */
    DFA(int[] inputs, boolean caseInsensitive)
    {
      this.caseInsensitive = caseInsensitive;
      /* First create NFA from inputs. */
      NFA nfa = new NFA(inputs);
      /* dfaStates maps a BitSet of nfa states to an Integer dfa state;
         unmarked holds the sets still to be processed. */
      Hashtable unmarked = new Hashtable();
      Hashtable dfaStates = new Hashtable();

      // DFA state 0 stands for the NFA set {0} and inherits its acceptance. For the pattern "*",
      // that makes state 0 accept any text.
      int index = 0; /* Create the first state. */
      BitSet initialState = new BitSet(nfa.numStates);
      initialState.set(index);
      addState();
      updateStateAccepting(getStateData(index), getStateAccepting(nfa.getStateData(index)));
      dfaStates.put(initialState, new Integer(index));
      unmarked.put(initialState, initialState);

      /* Now compute dfa states. */
      InputIterator inputs_iter = new InputIterator();
      while (!unmarked.isEmpty()) {
	for (Enumeration nfaStateSets = unmarked.elements(); nfaStateSets.hasMoreElements(); ) {
	  /* Get a set of nfa states from the table. */
	  BitSet nfaStateSet = (BitSet)nfaStateSets.nextElement();
	  /* Get the current index. */
	  int nfaIndex = ((Integer)dfaStates.get(nfaStateSet)).intValue();

	  /* Remove the mark from the state. */
	  unmarked.remove(nfaStateSet);

	  /* Compute valid transitions. */
	  inputs_iter.reset(nfa, nfaStateSet);
	  while (inputs_iter.hasNext()) {

	    int input = inputs_iter.next();
	    /* Compute the set of states for input. */
	    BitSet newNFAStates = move(nfa, nfaStateSet, input);

	    /* If the set is new, make it a dfa state. */
	    int dfaIndex;
	    Object dfaIndexObject = dfaStates.get(newNFAStates);
	    if (dfaIndexObject == null) {
	      /* It was new. */
	      /* Create a new DFA state. */
	      dfaIndex = addState();
	      /* Save a mapping of the new nfa state to the dfa state. */
	      dfaStates.put(newNFAStates, new Integer(dfaIndex));

	      /* Set the accepting marker on the DFA state. */
	      int tmpState = ACCEPT_NONE;
	      // A DFA state's acceptance is the OR of its members' acceptance; the scan stops once
	      // ACCEPT_ANY is reached.
	      for (int i = 0; i < nfa.numStates; i++) {
		if (newNFAStates.get(i)) {
		  tmpState = getStateAccepting(nfa.getStateData(i));
		  updateStateAccepting(getStateData(dfaIndex), tmpState);
		  if (tmpState == ACCEPT_ANY) {
		    break;
		  }
		}
	      }

	      // ACCEPT_ANY sets get no outgoing transitions, because match returns true on entering
	      // such a state before reading further.
	      if (tmpState != ACCEPT_ANY) {
		/* Process this state set later. */
		unmarked.put(newNFAStates, newNFAStates);
	      }
	    } else {
	      /* It was not new. */
	      dfaIndex = ((Integer)dfaIndexObject).intValue();
	    }

	    /*
	     * Transition between the state for nfaIndex
	     * and the state for dfaIndex, with input:
	     * <state nfaIndex> => input => <state newNfaIndex>
	     */
	    addTransition(nfaIndex, input, dfaIndex);
	  }
	}
      }

      if (debug) {
	System.err.println(new StringBuffer().append("Debug matcher: ").append(this).toString());
	System.err.println(new StringBuffer().append("Debug matcher: NFA state sets to DFA states:\n").append(dfaStates).toString());
      }
    }

    /**
      * Get next state, given current state and a character
      * from the text.
      */
    private int getNext(int curState_index, char ch)
    {
      // Text is lowercased to agree with the literals that parse lowercased for "&i" patterns.
      if (caseInsensitive) {
	ch = Character.toLowerCase(ch);
      }
      int[] curState = getStateData(curState_index);

      /* Check to see if ch can be consumed. */
      int nextState_index = ILLEGAL_STATE;
      for (int i = 0, numTrans = getStateNumTransitions(curState); i < numTrans; i++) {
	int input = getStateTransitionInput(curState, i);
	// An exact literal wins over ONE_INPUT. move() built the literal's target to include the
	// wildcard targets too, so taking ONE_INPUT instead would lose the literal path.
	if (input == ch) {
	  /* One input matches. */
	  return getStateTransitionNext(curState, i);
	} else if (input == ONE_INPUT ) {
	  /* ONE_INPUT always matches. */
	  nextState_index = getStateTransitionNext(curState, i);
	}
      }

      if (debug && nextState_index == ILLEGAL_STATE) {
	System.err.println(new StringBuffer().append("Debug matcher: Mismatch: Input ").append(PatternMatcher.inputString(ch)).append(", state = ").append(curState_index).toString());
      }

      return nextState_index;
    }

    boolean match(CharIterator iter)
    {
      int curState = 0;
      // A negative state is ILLEGAL_STATE, meaning no transition accepted the last character.
      // Empty text skips the loop, so state 0's acceptance alone decides.
      while (iter.hasNext() && curState >= 0) {
	// Once in an ACCEPT_ANY state, the rest of the text is never read.
	if (getStateAccepting(getStateData(curState)) == ACCEPT_ANY) {
	  return true;
	}
	curState = getNext(curState, iter.next());
      }
      
      /* Check to see if the match was successful. */
      if (curState < 0) {
	return false;
      } else if (getStateAccepting(getStateData(curState)) != ACCEPT_NONE) {
	return true;
      } else {
	if (debug) {
	  System.err.println(new StringBuffer().append("Debug matcher: Mismatch: No more input in state ").append(curState).toString());
	}
	return false;
      }
    }

    /* Produces a bit set of possible next states, given an nfa and
       a set of current states. */
    private BitSet move(NFA nfa, BitSet nfaStateSet, int input)
    {
      /* The set of possible next states. */
      BitSet result = new BitSet(nfa.numStates);

      /* i = index of the nfa state in set. */
      for (int nfaIndex = 0; nfaIndex < nfa.numStates; nfaIndex++) {
	/* Is the nfa state set in the set? */
	if (nfaStateSet.get(nfaIndex)) {
	  /* Yes, so add the nfa state's possible transitions. */
	  int[] nfaState = nfa.getStateData(nfaIndex);
	 
	  /* Check if the input is associated with this state.  */
	  for (int k = 0, numTrans = getStateNumTransitions(nfaState); k < numTrans; k++) {
	    int nfa_input = getStateTransitionInput(nfaState, k);
	    /* nfa_input matches input.
	       Add the transition. */
	    if ((nfa_input == input) || (nfa_input == ONE_INPUT)) {
	      // ONE_INPUT transitions also follow any literal input. With input ONE_INPUT, only
	      // wildcard transitions match.
	      result.set(getStateTransitionNext(nfaState, k));
	    }
	  }
	}
      }
      return result;
    }

    /* Class for iterating uniquely over an array of inputs. */
    static class InputIterator
    {
      private BitSet repeats;
      /* Array of unique inputs. */
      private int[] unique;
      /* Pair (position, length) forms an enumerator of inputs. */
      private int pos, length;
      
      InputIterator()
      {
        // BitSet grows on demand, so ONE_INPUT at 0x10000 still fits past the initial 65536 bits.
        repeats = new BitSet(65536);
        unique = new int[128];
      }
      
      boolean hasNext()
      {
        return pos < length;
      }
      
      int next()
      {
        if (pos < length) {
          return unique[pos++];
        } else {
          throw new NoSuchElementException();
        }
      }
      
      void reset(NFA nfa, BitSet nfaStateSet)
      {
        // xor with itself clears every bit while keeping the allocated storage.
        repeats.xor(repeats);
        pos = 0;
        length = 0;
        
        for (int nfaIndex = 0; nfaIndex < nfa.numStates; nfaIndex++) {
          if (nfaStateSet.get(nfaIndex)) {
            int[] nfaState = nfa.getStateData(nfaIndex);
            
            for (int k = 0, numTrans = getStateNumTransitions(nfaState); k < numTrans; k++) {
              int nfa_input = getStateTransitionInput(nfaState, k);
            
              /* If the array has yet to include this transition,
		 add it to the array, extending the array if necessary. */
              if (!repeats.get(nfa_input)) {
                repeats.set(nfa_input);
                // unique grows by 128 slots whenever it is full, keeping earlier entries in order.
                if (length >= unique.length) {
                  int[] tmp = new int[unique.length + 128];
                  System.arraycopy(unique, 0, tmp, 0, unique.length);
                  unique = tmp;
                }
                unique[length++] = nfa_input;
              }
            }
          }
        }
      }
    }
  }

  /* Base class for both DFA and NFA, consisting of methods common to
     both. */
  abstract static class FA
  {
    /* Internal access to states. */

    /* States increment. */
    private static final int STATES_INCREMENT = 20;
    /* Transition increment (Input , Representation of next state). */
    private static final int TRANSITIONS_INCREMENT = 3;

    /* State data arrays, indexed by state. */
    private int[][] states;

    public int numStates;

    /* Difference between the ACCEPT_FINAL state
       and the ACCEPT_ANY state is that in the ACCEPT_ANY
       state, if anything is found, then the matcher
       short circuits. */

    /* The state does not accept input. */
    protected static final int ACCEPT_NONE = 0;
    /* The state accepts input only if the input is at the end of the input. */
    protected static final int ACCEPT_FINAL = (1 << 0);
    /* The state accepts input anywhere, and the substring search terminates
       with a true at that point... a short-circuit. */
    protected static final int ACCEPT_ANY = ACCEPT_FINAL + (1 << 1);
    /* Bits in the state representation indicating acceptance. */
    protected static final int ACCEPT_MASK = ACCEPT_ANY;

    /* Useful constant. */
    protected static final int ILLEGAL_STATE = -1;

    FA()
    {
      states = new int[STATES_INCREMENT][];
    }

    /* Adds a new state to the FA. */
    final int addState()
    {
      if (numStates == states.length) {
	/* Extend the vector. */
	int tmp[][] = new int[numStates + STATES_INCREMENT][];
	System.arraycopy(states, 0, tmp, 0, numStates);
	states = tmp;
      }
      /* Element 0 = (numTransitions << 2) | accepting,
         followed by (input, next state) pairs. */
      states[numStates] = new int[1 + TRANSITIONS_INCREMENT * 2];
      return numStates++;
    }

    /* Add a transition to the specified state. */
    final void addTransition(int curState_index, int input, int nextState_index)
    {
      /* Get the current state. */
      int[] curState = getStateData(curState_index);
      /* Get the index into the state array to set the transition. */
      int transIndex = 1 + ((getStateNumTransitions(curState)) << 1);
      /* Is there room in the current state? */
      if (transIndex == curState.length) {
	/* Extend the state. */
	int[] tmp = new int[curState.length + TRANSITIONS_INCREMENT * 2];
	System.arraycopy(curState, 0, tmp, 0, curState.length);
	// The grown array must be stored back, or the new transition would land in a copy that states
	// no longer holds.
	states[curState_index] = tmp;
	curState = tmp;
      }
      curState[transIndex] = input;
      curState[transIndex + 1] = nextState_index;
      incrStateNumTransitions(curState);
    }

    /* Get accepting state. */
    static final int getStateAccepting(int[] state)
    {
      return state[0] & ACCEPT_MASK;
    }

    /* Method for getting a state by index. */
    final int[] getStateData(int index)
    {
      return states[index];
    }

    /* Get the number of transitions of a state. */
    static final int getStateNumTransitions(int[] state)
    {
      return state[0] >> 2;
    }
        
    /* Get an input. */
    static final int getStateTransitionInput(int[] state, int index)
    {
      return state[1 + (index << 1)];
    }

    /* Get the next state. */
    static final int getStateTransitionNext(int[] state, int index)
    {
      return state[2 + (index << 1)];
    }

    /* Increment the number of transitions in the state. */
    private static void incrStateNumTransitions(int[] state)
    {
      // Adding 4 bumps the count held above the two acceptance bits without touching them.
      state[0] += 4;
    }

    /* Update accepting state. */
    static final void updateStateAccepting(int[] state, int tmpState)
    {
      // Acceptance bits can only be added, never cleared.
      state[0] |= tmpState;
    }

    /**
      * Returns the string representation of the finite automaton.
      */
    final public String toString()
    {
      StringBuffer buf = new StringBuffer(super.toString());
      buf.append(" {\n");
      for (int state_index = 0; state_index < numStates; state_index++) {
	int[] state = getStateData(state_index);
	buf.append("  ");
	buf.append(state_index);
	if (getStateAccepting(state) == ACCEPT_FINAL) {
	  buf.append(" (accepting final):\n");
        } else if (getStateAccepting(state) == ACCEPT_ANY) {
          buf.append(" (accepting any):\n");
        } else {
	  buf.append(":\n");
	}
	for (int trans = 0, numTrans = getStateNumTransitions(state); trans < numTrans; trans++) {
	  int input = getStateTransitionInput(state, trans);
	  int next_index = getStateTransitionNext(state, trans);
	  buf.append("    ");
	  buf.append(inputString(input));
	  buf.append(" => ");
	  buf.append(next_index);
	  buf.append('\n');
	}
      }
      buf.append('}');
      return buf.toString();
    }
  }
}
