package com.mideria.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import com.mideria.util.Logger;
import com.mideria.util.StringUtils;

public class CardStorage
{

    private static boolean useInternalStorage = true;
    private static boolean debugEnabled;


    /**
     * @return the internal files directory if internal is true, otherwise the external storage directory
     */
    public static File getStorageDir(Context context, boolean internal)
    {
        if (!internal)
        {
            return Environment.getExternalStorageDirectory();
        }
        else
        {
            return context != null ? context.getFilesDir() : null;
        }
    }

    /**
     * Remove card data - allows a UI implementation to remove a card from the list
     *
     * @return true if card was overwritten, false if not
     */
    public static boolean removeCard(Context context, int cardIndex, boolean useExternalLocation)
    {
        boolean overwritten = false;
        int cardIndexCounter = 0;
        if (cardIndex >= 0)
        {
            String cardData = readCards(context, !useExternalLocation);
            int cardLayoutToken = cardData.indexOf("<cardLayout>", 0);

            //get the position of the card start as an index
            for (int i = 0; i < cardIndex && cardLayoutToken >= 0; i++)
            {
                //search again from the character after the current card layout element
                cardLayoutToken = cardData.indexOf("<cardLayout>", ++cardLayoutToken);
                cardIndexCounter++;
            }

            //if we have the cardLayout index of the requested card then extract up to the card end
            if (cardLayoutToken >= 0 && cardIndexCounter >= 0 && cardIndexCounter == cardIndex)
            {
                // get the end index position to remove up to
                // this is always at the end of a cardlayout element but not at the end of the file in case of
                // multiple cards
                int endIndex = cardData.indexOf("</cardLayout>", cardLayoutToken);
                if (endIndex > 0 && endIndex > cardLayoutToken)
                {
                    //extract the card cardIndex
                    String cardToRemove = cardData.substring(cardLayoutToken, endIndex + 13);
                    if (StringUtils.isNotBlank(cardToRemove))
                    {
                        Logger.log("removing card chunk", cardToRemove);
                        // write the cards file back with this card removed
                        overwritten = appendCardData(
                                context,
                                cardData.substring(0, cardLayoutToken) + " \n " + cardData.substring(endIndex + 13), !useExternalLocation, false);
                        Logger.log("deletecard", cardIndex, "overwritten file Y/N", overwritten);
                    }
                }
            }
        }

        return overwritten;
    }


    /**
     * @param internal stores in internal location if true - or external location otherwise
     * @returns true if successful
     */
    public static boolean saveCardImage(Context context, Bitmap image, boolean internal)
    {
        boolean isSuccess = false;
        if (null != image)
        {

            //get the directory to write the image into
            File imageDir = getStorageDir(context, internal);
            Logger.log("card/ticket location", imageDir);
            if (imageDir != null && imageDir.canWrite())
            {
                //get file object for the specified image output file
                File imageFile = new File(imageDir, "cardImage.png");
                Logger.log("card/ticket location", imageFile.getAbsolutePath(), imageFile.getName());

                // create new file and stream and write to the file
                try
                {
                    imageFile.createNewFile();
                    try (FileOutputStream fos = new FileOutputStream(imageFile))
                    {
                        image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                    }
                    isSuccess = true;
                }
                catch (IOException ioe)
                {
                    Logger.error("Error writing image to SD", ioe.getMessage());
                    ioe.printStackTrace();
                }
            }
        }

        return isSuccess;
    }

    /*
     * Writes the card or ticket data to its cache file.
     * The file is overwritten if append flag is false
     * return true if successful - false otherwise */
    public static boolean appendCardData(Context context, String cardData, boolean internal, boolean append)
    {
        boolean isSuccess = false;
        if (StringUtils.isNotBlank(cardData))
        {

            //insert new line to string xml data
            cardData = cardData.replace("</cardLayout>", "</cardLayout>\n");
            //get the directory holding the cache files
            File cardFileLocation = getStorageDir(context, internal);
            Logger.log("add items location", cardFileLocation);

            if (cardFileLocation != null && cardFileLocation.canWrite())
            {

                File cardFile;
                if (isTicket(cardData))
                {
                    cardFile = new File(cardFileLocation, "cacheTickets.xt");
                }
                else
                {
                    cardFile = new File(cardFileLocation, "cacheCards.xt");
                }

                // create new file and stream and write to the file
                try
                {
                    //create the file if it doesn't exist yet
                    if (!cardFile.exists())
                    {
                        Logger.log("ticket file doesn't exist create new file");

                        cardFile.createNewFile();
                    }
                    Logger.log("card/ticket location", cardFile.getCanonicalPath(), cardFile.getAbsolutePath(),
                            cardFile.getName());
                    FileWriter writer = new FileWriter(cardFile, append);
                    try (final BufferedWriter out = new BufferedWriter(writer))
                    {
                        out.write(cardData + " \n");
                    }
                    Logger.log("successfully added to ticket file");
                    Logger.verbose(cardData);

                    isSuccess = true;
                }
                catch (IOException ioe)
                {
                    Logger.error("Error adding tickets", ioe.getMessage());
                    ioe.printStackTrace();
                }
            }
        }

        return isSuccess;
    }

    public static boolean isTicket(String cardData)
    {
        boolean ticket = false;
        //the cache file used depends on whether the details are for a ticket or card
        if (cardData.contains("ticket"))
        {
            ticket = true;
        }

        return ticket;
    }

    /*reads the cached cards file*/
    private static String readCards(Context context, boolean internal)
    {
        return readFile(context, internal, false);
    }

    /*
    * reads the cached tickets file if isTicket is true, otherwise the cached cards file;
    * returns an empty string if the file doesn't exist*/
    private static String readFile(Context context, boolean internal, boolean isTicket)
    {
        StringBuilder cacheBuffer = new StringBuilder();
        //get the directory holding the cache files
        File cardFileLocation = getStorageDir(context, internal);
        Logger.log("read file location", cardFileLocation);

        File cardFile = null;
        //get the cache file in the chosen location
        try
        {
            if (isTicket)
            {
                cardFile = new File(cardFileLocation, "cacheTickets.xt");
            }
            else
            {
                cardFile = new File(cardFileLocation, "cacheCards.xt");
            }
            if (cardFile.exists())
            {
                try (BufferedReader br = new BufferedReader(new FileReader(cardFile)))
                {
                    String line;
                    while ((line = br.readLine()) != null)
                    {
                        cacheBuffer.append(line);
                    }
                }
            }
        }
        catch (IOException ioe)
        {
            Logger.error("Error reading ticket file", ioe.getMessage());
            // part of the file is not the file, and removeCard would write it back
            cacheBuffer.setLength(0);
        }

        return cacheBuffer.toString();
    }


}
