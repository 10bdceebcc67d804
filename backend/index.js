// Local Parse Server for com.torledor.misa. Started by run.sh; see that file.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

// The fs files adapter stores under ./files relative to the working directory.
process.chdir(__dirname);

const port = Number(process.env.PORT || 1337);

async function main() {
  const server = new ParseServer({
    appId: 'YOUR_PARSE_APPLICATION_ID',
    masterKey: process.env.PARSE_MASTER_KEY || 'localMasterKey',
    databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://postgres:postgres@127.0.0.1:5432/torledor',
    serverURL: process.env.PARSE_SERVER_URL || `http://127.0.0.1:${port}/parse`,
    filesAdapter: new FSFilesAdapter(),
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
    allowClientClassCreation: true,
  });
  await server.start(); // parse-server >= 8: must start before mounting
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => {
    console.log(`parse-server running at http://127.0.0.1:${port}/parse (files in ${path.join(__dirname, 'files')})`);
  });
}

main().catch((err) => {
  console.error('Failed to start parse-server:', err);
  process.exit(1);
});
