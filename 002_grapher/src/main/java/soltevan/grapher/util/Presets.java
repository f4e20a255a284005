/*
 * A lazily loaded singleton holding axis and draw presets by name, plus a color list. It is stored
 * as Presets.cfg in the app data directory.
 */
package soltevan.grapher.util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;

import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.DrawAttributes;

public class Presets implements Serializable 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null until getInstance is called, and save writes whatever this holds.
	 */
	private static Presets instance = null;
	
	public Map<String, AxisAttributes> axisAttributes;
	public Map<String, DrawAttributes> drawAttributes;
	/**
	 * Colors are stored as a flat run of red, green and blue triples, because JavaFX Color is not
	 * serializable. For example, two colors take six doubles.
	 */
	private double[] colors;
	
	
	public static Presets getInstance()
	{
		// A missing file, a null load or a failed load each fall back to an empty preset set.
		if(instance == null)
		{
			if( !getFile().exists() )
				instance = new Presets();
			else
			{
				try
				{
					instance = (Presets) Util.loadObject( getFile() );
					if( instance == null )
						instance = new Presets();
					else if( instance.axisAttributes == null || instance.drawAttributes == null )
						instance.init();
				}
				catch(Exception e)
				{
					Log.exception( e );
					instance = new Presets();
				}
			}
		}
		return instance;
	}
	
	private static File getFile()
	{
		return new File( Util.getAppDataDir() + "Presets.cfg" );
	}
	
	public static void save()
	{
		Util.saveObject( instance, getFile() );
	}
	
	private Presets()
	{
		init();
	}
	
	public void init()
	{
		// Replaces both maps, which drops any presets they held.
		axisAttributes = new HashMap<>();
		drawAttributes = new HashMap<>();
	}
	
	public void setColors(ArrayList<Color> colors)
	{
		this.colors = new double[colors.size() * 3];
		int i = 0;
		for( Color color : colors )
		{
			this.colors[i++] = color.getRed();
			this.colors[i++] = color.getGreen();
			this.colors[i++] = color.getBlue();
		}
		// Every change to the colors is saved at once.
		save();
	}
	
	public List<Color> getColors()
	{
		if( colors == null )
			return new ArrayList<>();
		final List<Color> result = new ArrayList<>();
		int i = 0;
		while( i < colors.length )
			result.add( new Color( colors[i++], colors[i++], colors[i++], 1 ) );
		return result;
	}
	
	public void clearColors()
	{
		colors = null;
		save();
	}
}
