package gov.zenleza.velmasimulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A WatershedInfo object will contain all the data contained by a delineation info file.
 * This includes the watershedList identifier and the dependencies of the watershedList.
 *
 */
class WatershedInfo
{
	/**
	 * This will contain the single outlet of this watershedList
	 */
	int outlet;

	/**
	 * A list to store the cellIds of all the upstream dependencies for this watershedList
	 */
	List<Integer> dependencies;
	
	/**
	 * The file path for the actual watershedList file itself.
	 */
	String path;
	
	WatershedInfo()
	{
		dependencies = new ArrayList<Integer>();
	}

	/**
	 * The list is kept as passed, so Load appends to the caller's list.
	 */
	WatershedInfo(int outlet, List<Integer> dependencies, String path)
	{
		this.outlet = outlet;
		this.dependencies = dependencies;
		this.path = path;
	}
	
    /**
     * Line one is the outlet id, and line two holds space-separated dependency ids, with an empty
     * line meaning none. Any failure, such as a missing second line or a doubled space, is only
     * printed. Fields keep what was parsed before it.
     */
    void Load(File infoFile)
	{
		BufferedReader br = null;
		try
		{
			int dep;
			path = infoFile.getPath();
			br = new BufferedReader(new InputStreamReader(new FileInputStream(infoFile)));
			String line = br.readLine();
			outlet = Integer.parseInt(line);
			line = br.readLine();
			if(!line.equals(""))
				{
				String[] tokens;
				tokens = line.split(" ");
				for(int i = 0; i < tokens.length; ++i)
				  {
				    dep = Integer.parseInt(tokens[i]);
					dependencies.add(dep);
				  }
			    }
		}
		catch(Exception e)
		{
			System.out.println("Error parsing delineation file \"" + infoFile + "\"");
		}
		finally
		{
			if(br != null)
			{
				try
				{
					br.close();
				}
				catch(IOException e)
				{
					System.out.println("Cannot close file reader -- setting to null.");
					br = null;
				}
			}
		}
	}

	List<Integer> getDependencies()
	{
		return dependencies;
	}
	
	int getOutlet()
	{
		return outlet;
	}	
}
