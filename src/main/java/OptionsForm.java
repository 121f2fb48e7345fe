/*
 * Builds and handles an LCDUI form for two scenes, chosen by the canvas's currentScene: 4 edits
 * the sound switch and 6 takes a name for a new high score. show creates the form with OK and back
 * commands and registers this object as the listener. commandAction routes each command by scene,
 * saves the result, tears the form down, and hands the display back to the canvas with a new
 * nextScene. Closing also clears the shared instance, so the next getInstance builds a fresh one.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class OptionsForm implements CommandListener {
    private OptionsForm(GameCanvas game)
    {
        soundChoice = null;
        
        this.game = game;
    }
    
    public static OptionsForm getInstance(GameCanvas game)
    {
        if (instance == null)
        {
            instance = new OptionsForm(game);
        }
        
        return instance;
    }

    // Scene 4 shows the sound settings, scene 6 the high score name entry.
    public final void show()
    {
        // backCommand is created for both scenes, while each builder adds its own okCommand; form
        // is assigned only by the two builders.
        backCommand = new Command("返回", Command.SCREEN, 1);
        
        switch (game.currentScene)
        {
            case 4:
                buildOptionsForm();
                break;
                
            case 6:
                buildNameForm();
                break;
        }
        
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    private void buildNameForm()
    {
        form = new Form("恭喜您榜上有名");
        
        okCommand = new Command("确定", Command.SCREEN, 1);

        // The name field accepts at most 4 characters.
        nameField = new TextField("姓名", "", 4, TextField.INITIAL_CAPS_WORD);
        form.append(nameField);
        
        form.addCommand(okCommand);
    }

    private void buildOptionsForm()
    {
        form = new Form("游戏设置");
        
        okCommand = new Command("确定", Command.SCREEN, 1);

        soundChoice = new ChoiceGroup("声音开关", Choice.EXCLUSIVE);
        soundChoice.append("开", null);
        soundChoice.append("关", null);

        if (GameMidlet.soundOn)
        {
        	// The preselected option mirrors the cached GameMidlet.soundOn: index 0 for on, 1 for
        	// off.
        	soundChoice.setSelectedIndex(0, true);
        }
        else
        {
        	soundChoice.setSelectedIndex(1, true);
        }

        form.append(soundChoice);
        
        form.addCommand(okCommand);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        switch (game.currentScene)
        {
            case 4:
                handleOptionsCommand(command);
                break;
            case 6:
                handleNameCommand(command);
                break;
        }
    }

    private void handleNameCommand(Command command)
    {
        // Only OK saves the score; the back command also closes the form and leads to scene 3,
        // without saving.
        if (command.equals(okCommand))
        {
            String name = nameField.getString().trim();
            
            // A blank or all-space entry is stored under a default name.
            if (name == null || name.length() == 0)
            {
                name = "玩家";
            }
            
            GameMidlet.saveScore(name, game.score);
        }

        close();
        
        game.nextScene = 3;
        
        game.midlet.display.setCurrent(game);
    }

    private void handleOptionsCommand(Command command)
    {
        if (command.equals(okCommand))
        {
            // Selection 0 means on. The choice is written to the SOUND store and to the cached
            // flag together, so the two agree.
            int selectedIndex = soundChoice.getSelectedIndex();
            
            if (selectedIndex == 0)
            {
                GameMidlet.setSoundOn(true);
                GameMidlet.soundOn = true;
            }
            else
            {
                GameMidlet.setSoundOn(false);
                GameMidlet.soundOn = false;
            }
            
            close();
            
            game.nextScene = 1;
            
            game.midlet.display.setCurrent(game);
        }
        else
        {

            // Back leaves the stored setting unchanged.
            if (command.equals(backCommand))
            {
                    
                    close();
                    
                    game.nextScene = 1;
                    
                    game.midlet.display.setCurrent(game);
            }
        }
    }

    private void close()
    {
        // The handlers set nextScene, not currentScene, so this switch still frees the fields of
        // the form being shown.
        switch (game.currentScene) {
            case 4:
                releaseOptionsForm();
                break;
            case 6:
                releaseNameForm();
                break;
        }
        
        form = null;
        // Dropping the static instance lets the next getInstance build a fresh object with new
        // commands and a new form.
        instance = null;
        
        System.gc();
    }

    private void releaseNameForm()
    {
        okCommand = null;
        nameField = null;
    }

    private void releaseOptionsForm()
    {
        okCommand = null;
        soundChoice = null;
    }

    public GameCanvas game;
    
    public static OptionsForm instance = null;
    
    public Form form;
    
    public Command backCommand;
    public Command okCommand;

    public ChoiceGroup soundChoice;
    public TextField nameField;
}
