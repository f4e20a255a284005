/*
 * Turns an equation string into a parsed expression that accepts only graph variables the current
 * draw attributes allow. The base parser calls back into the overridden hooks: isGraphVariable
 * recognises the fixed variable names, and parseGraphVariables either turns an allowed one into a
 * node or throws an error naming the graph type that would accept it. Each accepted variable is
 * recorded in lowercase in usedValidVariables. The plot methods hand the parsed expression to the
 * shared evaluator.
 */
package soltevan.grapher.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathNode;

public class MathExpressionGC3<T extends Number> extends MathExpression<T>
{
	/**
	 * Each accepted occurrence is added, so a variable used twice appears twice.
	 */
	public final List<String> usedValidVariables = new ArrayList<>(3); // lowercased graph variables found in the equation
	
	/**
	 * The array order matters: parseGraphVariables picks the suggested graph type from the index
	 * of the match.
	 */
	private static final String VARIABLES[] = {
			"x", "y", "z", "r", "\u03B8", "\u03C6", "u", "v",};
	
	private final DrawAttributes drawAttributes;
	private final GraphEvaluator<T> evaluator;
	
	MathExpressionGC3(GraphEvaluator<T> evaluator, String equation, DrawAttributes drawAttributes)
	{
		super(evaluator, equation);
		this.evaluator = evaluator;
		this.drawAttributes = drawAttributes;
	}
	
	@Override
	public MathExpressionGC3<T> parse()
	{
		// Overridden only to narrow the return type, so callers can chain parse() without a cast.
		super.parse();
		return this;
	}
	
	@Override
	protected boolean isGraphVariable(String s)
	{
		// The match is exact and case-sensitive, unlike the case-insensitive match in
		// parseGraphVariables.
		for( String v : VARIABLES )
			if( s.equals( v ) )
				return true;
		return false;
	}
	
	@Override
	protected boolean isAutoDeclare()
	{
		return false;
	}
	
	@Override
	protected MathNode<T> parseGraphVariables(String variable, boolean negate, boolean percentage, boolean factorial)
	{
		// Leaves names the base parser already treats as functions, or as declared variables found
		// in varTable, for the base parser to handle.
		if( isFunction || ( isVariable && !evaluator.varTable.containsKey( name ) ) )
			return null;
		for( int i = 0; i < VARIABLES.length; i++ )
		{
			if( VARIABLES[i].equalsIgnoreCase( variable ) )
			{
				final String[] graphVariables = drawAttributes.getParamVariables();
				// A case-insensitive name match is accepted only if the exact spelling is among
				// the draw attributes' parameter variables.
				if( graphVariables != null && Arrays.asList( graphVariables ).contains( variable ) )
				{
					usedValidVariables.add( variable.toLowerCase() );
					isVariable = false;
					return new MathNode<T>( variable.toLowerCase(), negate, percentage, factorial );
				}
				final String switchToGraphType;
				// The index chooses the hint: 0 to 2 give Cartesian, 3 and 4 give polar,
				// cylindrical or spherical, 5 gives spherical, and 6 and 7 give parametric. For
				// example "r" at index 3 suggests polar, cylindrical or spherical.
				if( i < 3 )
					switchToGraphType = "'Cartesian'";
				else if( i < 5 )
					switchToGraphType = "'Polar' or 'Cylindrical' or 'Spherical'";
				else if( i < 6 )
					switchToGraphType = "'Spherical'";
				else // 'u' or 'v'
					switchToGraphType = "'Parametric'";
				throw new RuntimeException( "Variable '" + variable + "' cannot be used in this graph type.\nPlease switch to "
						+ switchToGraphType + " graph type if you need to use this variable." );
			}
		}
		return null;
	}
	
	ArrayList<Number[]> plotImplicit2D(DrawAttributes drawAtt, float ax, float bx, float ay, float by)
	{
		return evaluator.plotImplicit2D( this, drawAtt, ax, bx, ay, by );
	}
	
	ArrayList<Number[]> plotImplicit3D(DrawAttributes drawAtt, float ax, float bx, float ay, float by, float az, float bz)
	{
		return evaluator.plotImplicit3D( this, drawAtt, ax, bx, ay, by, az, bz );
	}
}
