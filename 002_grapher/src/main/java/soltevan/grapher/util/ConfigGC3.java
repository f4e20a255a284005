/*
 * Configuration for the grapher. Angle unit, number base and fraction mode are fixed, while
 * precision, decimal places and plot resolution come from stored preferences with defaults of 10,
 * 2 and 1000. init must run first so that both ConfigGC3.instance and Config.instance point to the
 * same object.
 */
package soltevan.grapher.util;

import soltevan.calculator.math.ApfloatMathLib;
import soltevan.calculator.math.DoubleMathLib;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.util.Config;
import soltevan.grapher.MainApplicationGC3;
import soltevan.grapher.math.GraphEvaluator;

public class ConfigGC3 extends Config
{
	public static ConfigGC3 instance;
	
	public static void init()
    {
		instance = new ConfigGC3();
		Config.instance = instance;
	}
	
	@SuppressWarnings("deprecation")
	protected ConfigGC3()
	{
		super( MainApplicationGC3.class, 1 );
	}
	
	@Override
	public int getAngleUnit()
	{
		return 1;
	}
	
	@Override
	public int getPrecision()
	{
		return pref.getInt( "precision", 10 );
	}
	
	@Override
	public int getDecimalPlaces()
	{
		return pref.getInt( "decimal-places", 2 );
	}
	
	public int getCustomResolution()
	{
		return pref.getInt( "resolution", 1000 );
	}
	
	public void setCustomResolution(int res)
	{
		pref.putInt( "resolution", res );
	}
	
    @Override
    public boolean isFraction()
    {
    	return false;
    }
	
	@Override
	public int getInputBase()
	{
		return 10;
	}
	
	@Override
	public int getOutputBase()
	{
		return 10;
	}
    
    @Override
    public void updateMathLibrary()
	{
		// Math library 1 selects double arithmetic, and any other value selects Apfloat.
		if( getMathLibrary() == 1 )
			GraphEvaluator.instance = new GraphEvaluator<Double>( new DoubleMathLib() );
		else
			GraphEvaluator.instance = new GraphEvaluator<>( new ApfloatMathLib() );
		// Also assigned to the base Evaluator so shared calculator code evaluates with the graph
		// evaluator.
		Evaluator.instance = GraphEvaluator.instance;
	}
}
