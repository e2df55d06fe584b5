package ai.grazie.code.agents.micro.query.find
