package com.dallelor.TaskManager;

import com.dallelor.EmbeddedHelpers.ExceptionHandler;
import com.dallelor.janoslib.datastructures.Queue;

import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses a space-separated boolean expression over dinN and routN terms, converts it to RPN and
 * evaluates it with the current IO states.
 */
public class Logic
{
    /**
     * The lookup tables map keywords "not", "and", "or" and "xor" to '!', '&', '|' and '^'.
     */
    static private Vector unary_operators = new Vector();
    static private Hashtable unary_operator_lookup = new Hashtable();
    static private Vector binary_operators = new Vector();
    static private Hashtable binary_operator_lookup = new Hashtable();

    static 
    {
        // add operators to operator vectors and hashes
        unary_operators.addElement(new Character('!'));  // negation
        
        unary_operator_lookup.put("not", new Character('!'));

        binary_operators.addElement(new Character('&')); // and
        binary_operators.addElement(new Character('|')); // or
        binary_operators.addElement(new Character('^')); // xor
        
        binary_operator_lookup.put("and", new Character('&'));
        binary_operator_lookup.put("or",  new Character('|'));
        binary_operator_lookup.put("xor", new Character('^'));
    }

    /// <summary>
    /// Output list needs to be a Queue for FIFO access, and must contain Strings to be easily used as replacement tokens.
    /// </summary>
    private Queue output = new Queue();
    /// <summary>
    /// Stack to keep operators during shunting yard algorithm.
    /// </summary>
    private Stack ops = new Stack();
    /// <summary>
    /// Temporary working stack
    /// </summary>
    private Stack temp = new Stack();

    private String _logic;
    private String _status;
    private int _inputsUsedMask = 0;
    private int _outputsUsedMask = 0;

    /**
     * Only records which inputs and outputs the expression uses, as bit masks; evaluation happens
     * in evaluate.
     */
    public Logic(String logic) 
    {
    	_logic = logic;
    	// Tokens must be separated by single spaces; parentheses have to touch their operand, as
    	// in "(din1 and din2)".
    	StringTokenizer st = new StringTokenizer(_logic, " ");
        while (st.hasMoreElements())
        {
            String token = st.nextToken();
            String lowerToken = token.toLowerCase();
            
            // Count and record left parentheses, store on stack
            int beforeRightParen;
            int rightParenCount;
            // The leading parenthesis count is only used to walk past them here; the pushed
            // characters are thrown away when evaluate resets the stacks.
            for (beforeRightParen = 0; lowerToken.charAt(beforeRightParen) == '('; beforeRightParen++)
                ops.push(new Character('('));

            // Count and record right parentheses, store in image for check against left 
            for (beforeRightParen = lowerToken.length()-1, rightParenCount = 0; lowerToken.charAt(beforeRightParen) == ')'; beforeRightParen--)
                rightParenCount++;

            int n;
            /**
             * Search for inputs and record usage
             */
            if ((n = lowerToken.indexOf ("din")) != -1) {
            	// The channel number runs from after "din" up to the first trailing ')'.
            	int channel = Integer.parseInt (token.substring(n+3, beforeRightParen + 1));
            	// Channel N sets bit N-1, e.g. din3 sets bit 2 (value 4).
            	_inputsUsedMask |= 1 << channel-1;
            }
            /**
             * Search for Outputs and record usage
             */
            else if ((n = lowerToken.indexOf ("rout")) != -1) {
            	int channel = Integer.parseInt (token.substring(n+4, beforeRightParen + 1));
            	_outputsUsedMask |= 1 << channel-1;
            }
        }
    }
    
    public String getLogic () {
    	return _logic;
    }
	
	public int getInputsUsedMask () {
		return _inputsUsedMask;
	}
	
	public int getOutputsUsedMask () {
		return _outputsUsedMask;
	}
	
    //
    // Evaluates the logic in the '_logic' field.
    // 
    public int evaluate (long inputStates, long outputStates) 
    {
        try {
        	if (_logic == null)
        		return 0;
        
        	_status = "Get I/O States";
            // preset values
            output = new Queue();
            ops = new Stack();
            temp = new Stack();
     
            _status = "Convert to RPN Notation";
            // RPN conversion using the shunting yard algorithm
            StringTokenizer st = new StringTokenizer(_logic, " ");
            while (st.hasMoreElements())
            {
                String token = st.nextToken();
                String lowerToken = token.toLowerCase();
            
                // Count and record left parentheses, store on stack
                int afterLeftParen;
                int beforeRightParen;
                int rightParenCount;
                // Each leading '(' is pushed before the token itself, as the shunting yard
                // algorithm requires.
                for (afterLeftParen = 0; lowerToken.charAt(afterLeftParen) == '('; afterLeftParen++)
                    ops.push(new Character('('));

                // Count and record right parentheses, store in image for check against left 
                for (beforeRightParen = lowerToken.length()-1, rightParenCount = 0; lowerToken.charAt(beforeRightParen) == ')'; beforeRightParen--)
                    rightParenCount++;

                int n;
                /**
                 * Search for inputs and write value
                 */
                if ((n = lowerToken.indexOf ("din")) != -1) {
                	int channel = Integer.parseInt (token.substring(n+3, beforeRightParen + 1));
                	// A dinN or routN token becomes "0" or "1", the state of bit N-1.
                	lowerToken = String.valueOf ((inputStates >> channel-1) & 1L);
                }
                /**
                 * Search for Outputs and write value
                 */
                else if ((n = lowerToken.indexOf ("rout")) != -1) {
                	int channel = Integer.parseInt (token.substring(n+4, beforeRightParen + 1));
                	lowerToken = String.valueOf ((outputStates >> channel-1) & 1L);
                }
                else if (afterLeftParen != 0 || beforeRightParen != lowerToken.length())
                    lowerToken = lowerToken.substring(afterLeftParen, beforeRightParen + 1);
                              
                char oper;
                
                if (unary_operator_lookup.containsKey(lowerToken))
                {
                    oper = ((Character)unary_operator_lookup.get(lowerToken)).charValue();
                    
                    // Unary operator. Push onto operator stack
                    ops.push(new Character(oper));            
                }
                else if (binary_operator_lookup.containsKey(lowerToken))
                {
                    oper = ((Character)binary_operator_lookup.get(lowerToken)).charValue();
                    
                    // All binary operators share rank 9, so equal-rank operators pop first and
                    // evaluate left to right.
                    while (ops.size() > 0 && GetOperatorRank(oper) <= GetOperatorRank(((Character)ops.peek()).charValue()))
                        output.enqueue(((Character)ops.pop()).toString());
                    
                    ops.push(new Character(oper));            
                }
                else 
                {                
                    // Operands go directly to the output list
                    output.enqueue(lowerToken);
                }

                // Detect right paren and shunt ops until corresponding left paren is detected
                for (; rightParenCount-- > 0; )
                {
                    while(ops.size() > 0 && ((Character)ops.peek()).charValue() != '(')
                        output.enqueue(((Character)ops.pop()).toString());
                    
                    if (((Character)ops.peek()).charValue() == '(')
                        ops.pop();
                }
            }
            // Remaining operators flush to the output after the last token.
            while(ops.size() > 0)
                output.enqueue(((Character)ops.pop()).toString());

            _status = "Perform Logic";
            // RPN evaluation

            /* 
             * The overall idea here is to recursively reduce the contents of the output queue to a single result.
             * The array is split into nested substrings that look like this:
             * 
             * 5 3 + 
             * 
             * a b OP
             * 
             * The result of these operations are then used as an argument for the next operation, as the next result
             * combines with another operand and operator.
             * 
             * So 5 3 + 2 * becomes:
             *  Round 1: operands 5 and 3 are combined into the result 8, operands 2 and the product operator are pulled into working memory
             *  Round 2: operand 8, operator * and operand 2 are combined into the result 16
             *  
             * And so on.
             * */
            
            String result = null;

            while (output.size() > 0)
            {
                if (output.size() > 1)
                {
                    // Takes an operand and looks at the next item; the algorithm relies on the
                    // queue being well-formed RPN.
                    String left = output.dequeue().toString();
                    String oper = output.dequeue().toString();
                
                    // A unary operator right after an operand reduces them at once, e.g. "1 !"
                    // gives "0".
                    if (unary_operators.contains(new Character(oper.charAt(0))))
                    {
                        result = String.valueOf(unary_eval(oper.charAt(0), left));

                        // put the scalar result at the front of queue as a new operand, followed by the contents of the temp working memory and the output queue
                        Queue tq = new Queue();
                        while (temp.size() > 0)
                            tq.enqueue(temp.remove(0)); // oldest operand first
                        tq.enqueue(result);
                        while (output.size() > 0)
                            tq.enqueue(output.dequeue());

                        output = tq;
                    }
                    else
                    {
                        String right = oper;
                        oper = output.dequeue().toString();
                        if (binary_operators.contains(new Character(oper.charAt(0))))
                        {
                            result = String.valueOf(binary_eval(oper.charAt(0), left, right));

                            // put the scalar result at the front of queue as a new operand, followed by the contents of the temp working memory and the output queue
                            Queue tq = new Queue();
                            while (temp.size() > 0)
                                tq.enqueue(temp.remove(0)); // oldest operand first
                            tq.enqueue(result);
                            while (output.size() > 0)
                                tq.enqueue(output.dequeue());

                            output = tq;
                        }
                        else 
                        {
                            // push the left operand argument onto temp memory, put the right operand and oper at the front of the queue
                            temp.push(left);
                            Queue tq = new Queue();
                            tq.enqueue(right);
                            tq.enqueue(oper);
                            while (output.size() > 0)
                                tq.enqueue(output.dequeue());
                            output = tq;
                        }
                    }
                }
                else
                    result = output.dequeue().toString();            
            }
            // An expression without tokens gives 0.
            if (result == null)
            	return 0;
    
            return Integer.parseInt(result);
        } 
        catch (Exception ex) {
            if (_status!=null) {
            	ExceptionHandler.logException(0, ex);
            }
            else {
            	ex.printStackTrace();
            }
        }
        return 0;
	}

    /// <summary>
    /// Rank the operators. Used to help keep PEMDAS order
    /// </summary>
    private int GetOperatorRank(char oper)
    {
        switch(oper)
        {
            case '!':
                // '!' ranks highest so negation binds tighter than any binary operator.
                return 10;

            case '&':
                return 9;                            

            case '|':
                return 9;

            case '^':
                return 9;

            case '*':
            case '%':
            case '/':
                return 8;

            case '+':
            case '-':
                return 6;

            case '(':
                // '(' ranks lowest so binary operators never pop past it.
                return -1;
        }

        return 0;
    }

    private int unary_eval(char oper, String right)
    {
        int vRight = Integer.parseInt(right);
        switch(oper)
        {
            case '!':
                // Flips only the lowest bit, so operands are expected to be 0 or 1.
                return vRight ^ 0x1;
        }

        return 0;
    }

    private int binary_eval(char oper, String left, String right)
    {
        int vLeft = Integer.parseInt(left);
        int vRight = Integer.parseInt(right);

        if (oper == '&')
            return vLeft & vRight;
        else if (oper == '|')
            return vLeft | vRight;
        else if (oper == '^')
            return vLeft ^ vRight;
 
        return 0;
    }   
}
