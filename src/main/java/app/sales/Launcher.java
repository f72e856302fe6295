/*
 * Base for program entry points. Subclasses register options as key and label pairs, then call run
 * with the command line. run picks the label from the first argument, or the single auto-run
 * option, or a selection dialog. It then hands the label and the remaining arguments to execute,
 * optionally behind a progress dialog on the event thread. After dispatching, updateRun can
 * replace a Run.jar beside the running jar with the copy packed inside it. The swap happens when
 * the JVM shuts down.
 */
package app.sales;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import lib.util.Labeled;
import lib.util.SystemUtil;

public abstract class Launcher
{
	private Labeled options;
	
	/**
	 * Holds labels, not keys; when exactly one is registered, run starts it without asking.
	 */
	private ArrayList autoRunKeys;
	
	/**
	 * Labels whose run is wrapped in a ProgressDialog showing the about panel.
	 */
	private Set dialogKeys;
	
	/**
	 * Maps each key to its label, and keeps insertion order so the help text lists options as they
	 * were registered.
	 */
	private Map optionMap;
	
	{ 
		this.autoRunKeys = new ArrayList();
		this.dialogKeys = new HashSet();
		this.optionMap = new LinkedHashMap();
	}
	
	/**
	 * Receives the registered label of the chosen option, not its key, plus the arguments left
	 * after the key.
	 */
	protected abstract void execute(String key, String[] args) 
			throws IOException, SQLException;	
	
	protected Launcher(Labeled options) { this.options = options; }

	protected final void register(String key, String label) { register(key, label, false, false); }	

	/**
	 * One flag makes the option both the auto-run choice and a dialog-wrapped one.
	 */
	protected final void register(String key, String label, boolean dialogFlag) 
		{ register(key, label, dialogFlag, dialogFlag); }	
	
	protected final void register(String key, String label, 
	      boolean autoFlag, boolean dialogFlag)
	{
		// Keys must be unique, but labels may repeat under several keys; when a key repeats, the
		// map already holds the new label as the exception is thrown.
		if (optionMap.put(key, label) != null)
			throw new IllegalArgumentException("Clave repetida: " + key);
		if (autoFlag) autoRunKeys.add(label);
		if (dialogFlag) dialogKeys.add(label);
	}
	
	public final void run(String[] args)
	{		
		SystemUtil.initCaller(2);
		
		String defaultLabel = null;
		if (args.length > 0)
		{
			// printHelp ends the process, so the help flags never reach dispatch.
			if ("-?".equals(args[0]) || "-help".equals(args[0])) printHelp();
			
			// A recognized key is consumed; with a key "import", the arguments ["import", "a.csv"]
			// dispatch its label with ["a.csv"].
			if ((defaultLabel = (String)optionMap.get(args[0])) != null)
				args = Arrays.copyOfRange(args, 1, args.length);
		}
		if (defaultLabel != null) 
			dispatch(defaultLabel, args);
		
		else if (autoRunKeys.size() == 1)
			dispatch((String)autoRunKeys.get(0), args);
		else showSelector(args);
		// Dispatch may only have queued work on the event thread, so this update check can run
		// before execute does.
		updateRun();
	}
	
	private void printHelp()
	{
		HashSet done;
		int maxWidth;
		String help = "-?, -help";
		
		System.out.println("\nPARAMETROS:\n");
		done = new HashSet();
		maxWidth = help.length();
		for (String keyword: (Set<String>)optionMap.keySet()) 
			maxWidth = Math.max(maxWidth, keyword.length());
		// Keys are right-aligned to the longest one plus two; a longest key of 7 characters
		// against the 9-character help entry gives width 11.
		maxWidth += 2;
		
		System.out.printf("%" + maxWidth + "s : %s\n", help, "Mostrar esta ayuda");
		
		for (Map.Entry<String, String> entry: (Set<Map.Entry<String, String>>)optionMap.entrySet())
		{
			String label = entry.getValue();
			// Several keys sharing one label print only the first key in registration order.
			if (done.add(label)) 
				System.out.printf("%" + maxWidth + "s : %s\n", entry.getKey(), label);
		}
		System.out.println();
		System.exit(0);
	}
	
	private void showSelector(String[] args)
	{	
		// Reached with zero or several auto-run labels, since a single one is dispatched directly.
		int size = autoRunKeys.size();
		assert size != 1;
		
		
		String[] keys =  (String[])autoRunKeys.toArray(new String[size]);
		EventQueue.invokeLater(() ->
			{	OptionDialog dialog = new OptionDialog(keys);
				String label = dialog.selectOption();
				dialog.dispose();
				// A null selection means the dialog was closed without a choice, and the program
				// exits.
				if (label == null) SystemUtil.exit(0);
				dispatch(label, args);
			});
	}
	
	private void dispatch(String label, String[] args)
	{
		if (dialogKeys.contains(label))
		{
			EventQueue.invokeLater(() ->
			   {  AboutPanel panel = createOptionsPanel(options);
			      ProgressDialog dialog = new ProgressDialog(panel);
			      dialog.display();
			      // The run is queued again so the progress dialog can appear before execute
			      // blocks the event thread; the dialog is disposed once execute returns or ends
			      // the process.
			      EventQueue.invokeLater(() -> 
               {  runSafely(label, args);
                  dialog.dispose();
               });			     
			      
			   });			     
		}
		else runSafely(label, args);
	}

	private void runSafely(String label, String[] args)
	{
		// Any Exception or AssertionError is printed and the process exits with status 0.
		try { execute(label, args); }
		catch (AssertionError|Exception appError) 
		{ 
			SystemUtil.printError(appError);
			System.exit(0);
		}
	}
	
	protected AboutPanel createOptionsPanel(Labeled options)
	{
		return new AboutPanel(options);
	}
	
	/**
	 * Static guard so that the update check runs at most once per JVM, even when several launchers
	 * call it.
	 */
	private static boolean updateChecked;
	
    /**
     * Replaces the Run.jar next to the running jar with the embedded one
     * when their "Run-LastModified" stamps differ.
     */
    public static void updateRun()
    {
        if (updateChecked) return;
        
        try
        {
            // Set before any work, so a failing check is not retried.
            updateChecked = true;
    
            URI target = getRunJarUri();
            if (target == null) return;
            
            // executable is the outer jar that carries Run.jar as a resource; executablePrevious
            // is the Run.jar file in the same folder.
            File executable = new File(target), 
                    executablePrevious = new File(executable.getParent(), "Run.jar");
            // Only an existing Run.jar is refreshed; none is created.
            if (!executablePrevious.exists()) return;
                        
            long lastModifiedSource = readLastModified(executable);
            // Zero means the manifest stamp is missing or not a number, and the update is skipped.
            if (lastModifiedSource == 0) return;
            
            if (isUpToDate(executablePrevious, lastModifiedSource)) return;
            
            File executableUpdateFile = new File(executable.getParent(), "Run_update.jar");
            extractRunJar(executableUpdateFile, lastModifiedSource);
        
            // The new copy only goes to Run_update.jar now, and the running Run.jar is replaced at
            // shutdown.
            scheduleReplace(executableUpdateFile, executablePrevious);
        }
        catch (AssertionError|Exception ex)  { SystemUtil.printError(ex); }
    }
         
    private static URI getRunJarUri() throws URISyntaxException
    {
        String cfgPrefix = "jar:", cfgPostfix = "!/Run.jar";

        URL fatJarUrl = Launcher.class.getResource("/Run.jar");
        if (fatJarUrl == null) return null;
        String fatJarUrlString = fatJarUrl.toString();

        if (!fatJarUrlString.startsWith(cfgPrefix) || !fatJarUrlString.endsWith(cfgPostfix))
            return null;
        // Example: "jar:file:/x/App.jar!/Run.jar" loses the "jar:" prefix and then the 9-character
        // "!/Run.jar" suffix, leaving "file:/x/App.jar".
        String updateUrlFileString = fatJarUrlString.substring(cfgPrefix.length());

        // Only a jar on the local file system can be turned into a File for replacement.
        if (!updateUrlFileString.startsWith("file:")) return null;

        int pos = updateUrlFileString.length() - cfgPostfix.length();
        String targetString = updateUrlFileString.substring(0, pos);
        
        return new URI(targetString);
    }
    
    private static long readLastModified(File fatJarFile) throws IOException
    {
        try (JarFile jar = new JarFile(fatJarFile, false)) 
        {
            String value = jar.getManifest().getMainAttributes().getValue("Run-LastModified");                    
            if (value == null) return 0;
            long lastModifiedSource;
            try { lastModifiedSource = Long.parseLong(value); }
            catch (NumberFormatException ex) { return 0; }
            return lastModifiedSource;
        }
    }
    
    private static void extractRunJar
            (File executableUpdateFile, long lastModifiedSource) throws IOException
    {
        // An update file left by an earlier run that already carries the stamp is reused instead
        // of being extracted again.
        if (isUpToDate(executableUpdateFile, lastModifiedSource)) return;
                    
        try (InputStream is = Launcher.class.getResourceAsStream("/Run.jar")) 
        {
            try (OutputStream os = new FileOutputStream(executableUpdateFile))
            {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = is.read(buffer, 0, buffer.length)) != -1) os.write(buffer, 0, read);
            }
        }
        // The embedded stamp is written as the file time, so later isUpToDate checks compare like
        // with like.
        executableUpdateFile.setLastModified(lastModifiedSource);
    }
    
    private static boolean isUpToDate(File onFile, long lastModified)
    { return Math.abs(onFile.lastModified() - lastModified) < 2000; }
    

    // Moves the extracted jar over the old one once the JVM shuts down
    private static void scheduleReplace(File fatJarUpdate, File ignoreJarFile)
    {        
        Runtime runtime = Runtime.getRuntime();
        runtime.addShutdownHook(new Thread(() ->
        {   
            try
            {
                // Either file may be gone by shutdown, in which case nothing is moved.
                if (!fatJarUpdate.exists() || !ignoreJarFile.exists()) return;
                
                if (SystemUtil.windows)
                {
                    // The cmd line runs ping first and chains move with "&", so the move is
                    // delayed while this process ends; /Y overwrites without asking.
                    runtime.exec(new String []
                            { "cmd", "/c", "ping", "localhost", "&", "move", "/Y", 
                                    "\"" + fatJarUpdate + "\"", "\"" + ignoreJarFile+ "\"" });
                } 
                else
                {
                    // Elsewhere the old jar is deleted and the update is renamed into its place
                    // within the hook itself.
                    ignoreJarFile.delete();
                    fatJarUpdate.renameTo(ignoreJarFile);
                }
            }
            catch (Exception ex) { System.out.println(ex); }
        }));
    }
    
    public static String getMacAppSandboxHome()
    {        
        if (!SystemUtil.mac) return null;
        String userHome = System.getProperty("user.home");
        // A home folder under /Library/Containers/ is taken as running inside the macOS app
        // sandbox.
        if (!userHome.contains("/Library/Containers/")) return null;
        return userHome;
    }
    
    public static boolean isMacAppSandbox()
    {
        return getMacAppSandboxHome() != null;
    }
}
